/*
 * Runs a Continuation on the owner's executor and passes it the whole completed task rather than
 * its result, so it runs for success, failure and cancellation alike. Exceptions it throws settle
 * the owner's TaskCompletionSource directly, and a returned task is chained so that its outcome
 * reaches the owner's listener methods.
 */
package tasks;

import com.google.android.gms.tasks.RuntimeExecutionException;

import java.util.concurrent.Executor;

final class ContinuationRunnable implements Runnable {
    
    final ContinuationTask owner;
    
    final Task task;

    ContinuationRunnable(ContinuationTask owner, Task task)
    {
        this.owner = owner;
        this.task = task;
    }
    
    @Override
    public final void run()
    {
        Task continuationResult;
        try {
            // There is no separate CancellationException catch, so one thrown here is caught below
            // as an ordinary Exception and stored as a failure.
            continuationResult = (Task)ContinuationTask.getContinuation(owner).apply(task);
        } catch(RuntimeExecutionException runtimeExecutionException) {
            // The cause is stored when it is an Exception; otherwise the wrapper itself is stored.
            if (runtimeExecutionException.getCause() instanceof Exception)
            {
                ContinuationTask.getTask(owner).setException((Exception)runtimeExecutionException.getCause());
                return;
            } else {
                ContinuationTask.getTask(owner).setException(runtimeExecutionException);
                return;
            }
        } catch(Exception exception) {
            ContinuationTask.getTask(owner).setException(exception);
            return;
        }
        if (continuationResult == null)
        {
            // A null result goes through owner.onFailure, which sets the same kind of exception on
            // the TaskCompletionSource.
            owner.onFailure(new NullPointerException("Continuation returned null"));
            return;
        }
        Executor executor = TaskExecutors.IMMEDIATE;
        continuationResult.addOnCanceledListener(executor, owner);
        continuationResult.addOnSuccessListener(executor, owner);
        continuationResult.addOnFailureListener(executor, owner);
    }
}
