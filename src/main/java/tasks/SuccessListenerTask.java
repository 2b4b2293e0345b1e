/*
 * Connects task completion to an OnSuccessListener. Only successful tasks are reported, and only
 * while a listener is set, which is checked under the lock before a SuccessNotifyRunnable is
 * scheduled on the executor.
 */
package tasks;

import java.util.concurrent.Executor;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

final class SuccessListenerTask implements OnCompleteListener {
    
    private final Object lock = new Object();
    
    private final Executor executor;
    
    @Nullable
    @GuardedBy("mLock")
    private OnSuccessListener listener;

    public SuccessListenerTask(Executor executor, OnSuccessListener listener)
    {
        this.executor = executor;
        this.listener = listener;
    }
    
    static OnSuccessListener getListener(SuccessListenerTask task)
    {
        return task.listener;
    }
    
    static Object getLock(SuccessListenerTask task)
    {
        return task.lock;
    }

    @Override
    public final void onComplete(Task task)
    {
        if (task.isSuccessful())
        {
            synchronized(lock)
            {
                if (listener == null)
                {
                    return;
                }
            }
            // Scheduled after the synchronized block, so this thread does not hold the lock while
            // the executor receives the runnable.
            executor.execute(new SuccessNotifyRunnable(this, task));
        }
    }
    
}
