/*
 * Completes the dispatcher's task in exactly one way per run: setCanceled, setException or
 * setResult. The continuation and the target task are read from the owner through
 * ContinuationDispatcher's static accessors when the runnable runs.
 */
package tasks;

import com.google.android.gms.tasks.RuntimeExecutionException;

/**
 * Applies a continueWith continuation to the finished task and completes the dispatcher's task with
 * its value or its failure.
 */
final class ContinuationDispatchRunnable implements Runnable {

    final ContinuationDispatcher owner;

    final Task task;

    ContinuationDispatchRunnable(ContinuationDispatcher owner, Task task)
    {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public final void run()
    {
        if (task.isCanceled())
        {
            // A cancelled input skips the continuation entirely.
            ContinuationDispatcher.getTask(owner).setCanceled();
            return;
        }
        Object value;
        try {
            value = ContinuationDispatcher.getContinuation(owner).apply(task);
        } catch(RuntimeExecutionException runtimeExecutionException) {
            // Task.getResult throws this wrapper for a failed task, so unwrapping it makes the
            // target fail with the original exception; a cause that is not an Exception stays
            // wrapped.
            if (runtimeExecutionException.getCause() instanceof Exception)
            {
                ContinuationDispatcher.getTask(owner).setException((Exception)runtimeExecutionException.getCause());
            } else {
                ContinuationDispatcher.getTask(owner).setException(runtimeExecutionException);
            }
            return;
        } catch(Exception exception) {
            ContinuationDispatcher.getTask(owner).setException(exception);
            return;
        }
        ContinuationDispatcher.getTask(owner).setResult(value);
    }
}
