/*
 * On the executor, passes the task's result to the owner's success listener if one is set.
 */
package tasks;

final class SuccessNotifyRunnable implements Runnable {
    
    final SuccessListenerTask owner;
    
    final Task task;

    SuccessNotifyRunnable(SuccessListenerTask owner, Task task)
    {
        this.owner = owner;
        this.task = task;
    }
    
    @Override
    public final void run()
    {
        synchronized(SuccessListenerTask.getLock(owner))
        {
            if (SuccessListenerTask.getListener(owner) != null)
            {
                // getResult is called under the owner's lock, and only for tasks that onComplete
                // found successful.
                SuccessListenerTask.getListener(owner).onSuccess(task.getResult());
                return;
            }
        }
    }
}
