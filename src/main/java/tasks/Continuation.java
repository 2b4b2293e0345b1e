package tasks;

/**
 * Turns a finished task into a value (continueWith) or into another task (continueWithTask).
 */
public interface Continuation<TResult, TContinuationResult> {
    /**
     * For a failed task, getResult throws RuntimeExecutionException, which continueWith unwraps.
     */
    TContinuationResult apply(Task<TResult> task) throws Exception;
}
