/*
 * Runs, on the owner's executor, the success continuation for a completed source task and settles
 * the owner's TaskCompletionSource from the outcome. A thrown exception becomes a failure and a
 * CancellationException becomes cancellation. Otherwise the task the continuation returns is
 * chained, so its own outcome reaches the owner's listener methods.
 */
package tasks;

import com.google.android.gms.tasks.RuntimeExecutionException;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;

final class CancellableContinuationRunnable implements Runnable {
    
    final CancellableContinuationTask owner;
    
    final Task task;

    CancellableContinuationRunnable(CancellableContinuationTask owner, Task task)
    {
        this.owner = owner;
        this.task = task;
    }
    
    @Override
    public final void run()
    {
        Task continuationResult;
        try {
            // getResult is called before the continuation runs, so an exception from either call
            // lands in the catch blocks below.
            continuationResult = CancellableContinuationTask.getContinuation(owner).apply(task.getResult());
        } catch(RuntimeExecutionException runtimeExecutionException) {
            // The cause is reported when it is an Exception; a cause that is an Error or null
            // leaves the wrapper itself as the failure.
            if (runtimeExecutionException.getCause() instanceof Exception)
            {
                owner.onFailure((Exception)runtimeExecutionException.getCause());
                return;
            } else
            {
                owner.onFailure(runtimeExecutionException);
                return;
            }
        } catch(CancellationException cancellationException)
        {
            owner.onCanceled();
            return;
        } catch(Exception exception) 
        {
            owner.onFailure(exception);
            return;
        }
        // A null returned task fails the owner with a NullPointerException instead of leaving its
        // TaskCompletionSource unsettled.
        if (continuationResult == null)
        {
            owner.onFailure(new NullPointerException("Continuation returned null"));
            return;
        }
        Executor executor = TaskExecutors.IMMEDIATE;
        // owner is registered for all three outcomes of the returned task, so whichever outcome
        // that task reaches is passed on through owner's matching method.
        continuationResult.addOnCanceledListener(executor, owner);
        continuationResult.addOnSuccessListener(executor, owner);
        continuationResult.addOnFailureListener(executor, owner);
    }
}
