/*
 * Connects task completion to an OnFailureListener and reports only tasks that ended neither
 * successfully nor canceled. It checks under the lock that a listener is set before it schedules a
 * FailureNotifyRunnable, which repeats the check under the same lock.
 */
package tasks;

import java.util.concurrent.Executor;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

final class FailureListenerTask implements OnCompleteListener {
    
    private final Object lock = new Object();
    
    private final Executor executor;
    
    @Nullable
    @GuardedBy("mLock")
    private OnFailureListener listener;

    public FailureListenerTask(Executor executor, OnFailureListener listener)
    {
        this.executor = executor;
        this.listener = listener;
    }
    
    static OnFailureListener getListener(FailureListenerTask task)
    {
        return task.listener;
    }
    
    static Object getLock(FailureListenerTask task)
    {
        return task.lock;
    }

    @Override
    public final void onComplete(Task task)
    {
        // A canceled task is not successful either, so the isCanceled test keeps cancellation from
        // being reported as failure.
        if (!task.isSuccessful() && !task.isCanceled())
        {
            synchronized(lock)
            {
                if (listener == null)
                {
                    return;
                }
            }
            executor.execute(new FailureNotifyRunnable(this, task));
        }
    }
    
}
