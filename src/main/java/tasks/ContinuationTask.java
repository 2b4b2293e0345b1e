/*
 * Chains a Continuation onto a source task and settles a TaskCompletionSource from the task that
 * continuation returns. onComplete hands the work to a ContinuationRunnable on the executor, and
 * the other three listener methods copy success, failure or cancellation into the completion
 * source.
 */
package tasks;

import java.util.concurrent.Executor;

final class ContinuationTask<TResult, TContinuationResult> implements OnSuccessListener<TContinuationResult>, OnFailureListener, OnCanceledListener, OnCompleteListener {
    
    private final Executor executor;
    
    private final Continuation continuation;
    
    /**
     * Exposed through getTask so the runnable can set exceptions directly, without going through
     * onFailure.
     */
    private final TaskCompletionSource task;

    public ContinuationTask(Executor executor, Continuation continuation, TaskCompletionSource task)
    {
        this.executor = executor;
        this.continuation = continuation;
        this.task = task;
    }

    static Continuation getContinuation(ContinuationTask continuationTask)
    {
        return continuationTask.continuation;
    }
    
    static TaskCompletionSource getTask(ContinuationTask continuationTask)
    {
        return continuationTask.task;
    }

    @Override
    public final void onCanceled()
    {
        // Reached only when the returned task is canceled; a cancellation thrown by the
        // continuation itself becomes a failure instead.
        task.setCanceled();
    }

    @Override
    public final void onSuccess(TContinuationResult continuationResult)
    {
        // The returned task's result becomes the completion source's result.
        task.setResult(continuationResult);
    }

    @Override
    public final void onComplete(Task task)
    {
        // Called once, for the source task. The returned task reaches the owner through its
        // success, failure and cancel listeners instead.
        executor.execute(new ContinuationRunnable(this, task));
    }

    @Override
    public final void onFailure(Exception exception)
    {
        // Used for a failed returned task and for a null returned task.
        task.setException(exception);
    }
    
}
