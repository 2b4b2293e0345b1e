package tasks;

/**
 * A listener which is notified of {@link Task} completion.
 */
interface OnCompleteListener<TResult>
{

    /**
     * Called when the Task is complete.
     */
    void onComplete(Task task);
}
