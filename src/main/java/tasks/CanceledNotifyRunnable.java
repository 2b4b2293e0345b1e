/*
 * Runs on the owner's executor and calls onCanceled on the owner's listener if one is set.
 */
package tasks;

final class CanceledNotifyRunnable implements Runnable {
    
    final CanceledListenerTask owner;

    CanceledNotifyRunnable(CanceledListenerTask owner)
    {
        this.owner = owner;
    }
    
    @Override
    public final void run()
    {
        synchronized(CanceledListenerTask.getLock(owner))
        {
            // Both the null check and the call happen while holding the owner's lock, the same
            // lock onComplete takes.
            if (CanceledListenerTask.getListener(owner) != null)
            {
                CanceledListenerTask.getListener(owner).onCanceled();
                return;
            }
        }
    }
    
}
