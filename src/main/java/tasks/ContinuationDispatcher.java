/*
 * Forwards each completed task to a ContinuationDispatchRunnable on the given executor. It holds
 * the Continuation and the TaskCompletionSource, which the package-private static accessors expose
 * within the package.
 */
package tasks;

import java.util.concurrent.Executor;

final class ContinuationDispatcher implements OnCompleteListener
{
    
    private final Executor executor;
    
    private final Continuation continuation;
    
    private final TaskCompletionSource task;

    public ContinuationDispatcher(Executor executor, Continuation continuation, TaskCompletionSource task)
    {
        this.executor = executor;
        this.continuation = continuation;
        this.task = task;
    }

    static Continuation getContinuation(ContinuationDispatcher dispatcher)
    {
        return dispatcher.continuation;
    }
    
    static TaskCompletionSource getTask(ContinuationDispatcher dispatcher)
    {
        return dispatcher.task;
    }

    @Override
    public final void onComplete(Task task)
    {
        // Runs for every completed task, with no check of success, failure or cancellation here.
        executor.execute(new ContinuationDispatchRunnable(this, task));
    }
    
}
