package tasks;

/**
 * The producer side of a [Task]: completes it once, with a result, a failure or a cancellation.
 */
public class TaskCompletionSource<TResult> {

    private final Task<TResult> task = new Task<>();

    public Task<TResult> getTask() {
        return task;
    }

    /**
     * Each setter passes exactly one outcome to complete: a result, an exception or the cancel
     * flag, with the other two null or false.
     */
    public void setResult(TResult result) {
        task.complete(result, null, false);
    }

    public void setException(Exception exception) {
        task.complete(null, exception, false);
    }

    public void setCanceled() {
        task.complete(null, null, true);
    }
}
