/*
 * Passes a failed task's exception to the owner's listener on the executor, while holding the
 * owner's lock.
 */
package tasks;

import common.Checks;

final class FailureNotifyRunnable implements Runnable {
    
    final FailureListenerTask owner;
    
    final Task task;

    FailureNotifyRunnable(FailureListenerTask owner, Task task)
    {
        this.owner = owner;
        this.task = task;
    }
    
    @Override
    public final void run()
    {
        synchronized(FailureListenerTask.getLock(owner))
        {
            if (FailureListenerTask.getListener(owner) != null)
            {
                // task.getException() goes through Checks.checkNotNull before it reaches
                // onFailure.
                FailureListenerTask.getListener(owner).onFailure(Checks.checkNotNull(task.getException()));
                return;
            }
        }
    }
}
