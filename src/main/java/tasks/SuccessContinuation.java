package tasks;

/**
 * Turns the result of a successful task into another task (onSuccessTask).
 */
public interface SuccessContinuation<TResult, TContinuationResult> {
    /**
     * The returned task's outcome becomes the outcome of the task that onSuccessTask returned.
     */
    Task<TContinuationResult> apply(TResult result) throws Exception;
}
