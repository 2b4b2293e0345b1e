/*
 * Chains a SuccessContinuation onto a source task. As an OnCompleteListener it schedules a
 * CancellableContinuationRunnable on its executor. As a success, failure and cancel listener it
 * copies the outcome of the task returned by the continuation into its TaskCompletionSource.
 */
package tasks;

import java.util.concurrent.Executor;

final class CancellableContinuationTask<TResult, TContinuationResult> implements OnSuccessListener<TContinuationResult>, OnFailureListener, OnCanceledListener, OnCompleteListener {
    
    private final Executor executor;
    
    /**
     * Exposed to the runnable through the static getContinuation.
     */
    private final SuccessContinuation continuation;
    
    /**
     * The completion source this chain settles. Despite the name task, it is not the source task
     * passed to onComplete.
     */
    private final TaskCompletionSource task;

    public CancellableContinuationTask(Executor executor, SuccessContinuation continuation, TaskCompletionSource task)
    {
        this.executor = executor;
        this.continuation = continuation;
        this.task = task;
    }

    static SuccessContinuation getContinuation(CancellableContinuationTask continuationTask)
    {
        return continuationTask.continuation;
    }

    @Override
    public final void onCanceled()
    {
        // Reached when the returned task is canceled, and directly from the runnable when the
        // continuation throws CancellationException.
        task.setCanceled();
    }

    @Override
    public final void onSuccess(TContinuationResult continuationResult)
    {
        // Copies the returned task's result into the completion source.
        task.setResult(continuationResult);
    }

    @Override
    public final void onComplete(Task task)
    {
        // The source task's completion goes through the executor. The returned task's outcome
        // reaches the owner through its success, failure and cancel listeners.
        executor.execute(new CancellableContinuationRunnable(this, task));
    }

    @Override
    public final void onFailure(Exception exception)
    {
        // Also reached directly from the runnable for exceptions thrown by getResult or the
        // continuation, and for a null returned task.
        task.setException(exception);
    }
    
}
