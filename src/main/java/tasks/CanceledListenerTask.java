/*
 * Connects task completion to an OnCanceledListener. onComplete ignores any task that is not
 * canceled, checks under the lock that a listener is set, and then hands a CanceledNotifyRunnable
 * to the executor, which checks again under the same lock before calling onCanceled. The static
 * accessors give that runnable the private lock and listener.
 */
package tasks;

import java.util.concurrent.Executor;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

final class CanceledListenerTask implements OnCompleteListener {
    
    private final Object lock = new Object();
    
    private final Executor executor;
    
    @Nullable
    @GuardedBy("mLock")
    private OnCanceledListener listener;

    public CanceledListenerTask(Executor executor, OnCanceledListener listener)
    {
        this.executor = executor;
        this.listener = listener;
    }
    
    static OnCanceledListener getListener(CanceledListenerTask task)
    {
        return task.listener;
    }
    
    static Object getLock(CanceledListenerTask task)
    {
        return task.lock;
    }

    @Override
    public final void onComplete(Task task)
    {
        if (task.isCanceled())
        {
            synchronized(lock)
            {
                if (listener == null)
                {
                    return;
                }
            }
            // Handed to the executor after the synchronized block ends, so this thread does not
            // hold the lock when the executor receives the runnable.
            executor.execute(new CanceledNotifyRunnable(this));
        }
    }
}
