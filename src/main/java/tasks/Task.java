/*
 * Holds the outcome of work that completes only once: a result, an exception or a cancellation,
 * all guarded by lock. Every add method and continuation goes through enqueue, which either stores
 * the listener while the task is pending or calls it at once on the caller's thread. complete sets
 * the outcome, takes a snapshot of the stored listeners and calls them after leaving the lock.
 * Both methods test complete under the lock, so a listener is either stored or called at once,
 * never both. The continuation methods return the task of a new TaskCompletionSource that their
 * enqueued listener fills in.
 */
package tasks;

import com.google.android.gms.tasks.RuntimeExecutionException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;

import common.Checks;

/**
 * The result of work that finishes later. Listeners and continuations added before completion run
 * when it completes; those added afterwards run at once.
 */
public class Task<TResult> {

    private final Object lock = new Object();

    /**
     * Raw listeners waiting for completion; complete empties the list.
     */
    private final List<OnCompleteListener> listeners = new ArrayList<>();

    private boolean complete;

    private boolean canceled;

    private TResult result;

    private Exception exception;

    /**
     * Package-private, so only code in the tasks package can create a task, and complete is
     * package-private too.
     */
    Task() {
    }

    public boolean isComplete() {
        synchronized (lock) {
            return complete;
        }
    }

    public boolean isCanceled() {
        synchronized (lock) {
            return canceled;
        }
    }

    /**
     * Cancelled and failed tasks both count as unsuccessful; a success with a null result still
     * counts.
     */
    public boolean isSuccessful() {
        synchronized (lock) {
            return complete && !canceled && exception == null;
        }
    }

    /**
     * Throws IllegalStateException before completion, CancellationException for a cancelled task and
     * RuntimeExecutionException wrapping the failure of a failed one.
     */
    public TResult getResult() {
        synchronized (lock) {
            if (!complete) {
                throw new IllegalStateException("Task is not yet complete");
            }
            if (canceled) {
                throw new CancellationException("Task is already canceled.");
            }
            if (exception != null) {
                throw new RuntimeExecutionException(exception);
            }
            return result;
        }
    }

    /**
     * Null while pending and whenever complete was called without an exception.
     */
    public Exception getException() {
        synchronized (lock) {
            return exception;
        }
    }

    public Task<TResult> addOnCompleteListener(Executor executor, OnCompleteListener<TResult> listener) {
        Checks.checkNotNull(executor);
        Checks.checkNotNull(listener);
        // The listener is handed to the executor rather than called on the completing thread. Both
        // arguments are checked first, so a null fails here instead of at completion.
        return enqueue(task -> executor.execute(() -> listener.onComplete(task)));
    }

    public Task<TResult> addOnSuccessListener(Executor executor, OnSuccessListener<? super TResult> listener) {
        return enqueue(new SuccessListenerTask(executor, listener));
    }

    public Task<TResult> addOnFailureListener(Executor executor, OnFailureListener listener) {
        return enqueue(new FailureListenerTask(executor, listener));
    }

    public Task<TResult> addOnCanceledListener(Executor executor, OnCanceledListener listener) {
        return enqueue(new CanceledListenerTask(executor, listener));
    }

    /**
     * A task completed with the continuation's value for this finished task.
     */
    public <TContinuationResult> Task<TContinuationResult> continueWith(Executor executor, Continuation<TResult, TContinuationResult> continuation) {
        TaskCompletionSource<TContinuationResult> source = new TaskCompletionSource<>();
        // The returned task stays pending until the dispatcher completes source.
        enqueue(new ContinuationDispatcher(executor, continuation, source));
        return source.getTask();
    }

    /**
     * A task completed like the task that the continuation returns for this finished task.
     */
    public <TContinuationResult> Task<TContinuationResult> continueWithTask(Executor executor, Continuation<TResult, Task<TContinuationResult>> continuation) {
        TaskCompletionSource<TContinuationResult> source = new TaskCompletionSource<>();
        enqueue(new ContinuationTask(executor, continuation, source));
        return source.getTask();
    }

    /**
     * Like continueWithTask, but the continuation gets the result and runs only on success; a failure
     * or a cancellation passes straight to the returned task.
     */
    public <TContinuationResult> Task<TContinuationResult> onSuccessTask(Executor executor, SuccessContinuation<TResult, TContinuationResult> continuation) {
        TaskCompletionSource<TContinuationResult> source = new TaskCompletionSource<>();
        enqueue(new CancellableContinuationTask(executor, continuation, source));
        return source.getTask();
    }

    private Task<TResult> enqueue(OnCompleteListener listener) {
        synchronized (lock) {
            if (!complete) {
                listeners.add(listener);
                return this;
            }
        }
        // Outside the lock on the caller's thread, so a listener added to a finished task is
        // called before its add method returns.
        listener.onComplete(this);
        return this;
    }

    void complete(TResult result, Exception exception, boolean canceled) {
        List<OnCompleteListener> pending;
        synchronized (lock) {
            if (complete) {
                // A second completion throws, so the outcome and the listener list are fixed after
                // the first.
                throw new IllegalStateException("Task is already complete");
            }
            this.complete = true;
            this.result = result;
            this.exception = exception;
            this.canceled = canceled;
            // Copying and clearing under the lock, then calling the listeners after releasing it,
            // keeps other threads from blocking on lock while listeners run; a listener added in
            // the meantime sees complete and is called at once.
            pending = new ArrayList<>(listeners);
            listeners.clear();
        }
        // If a listener throws, the remaining listeners in pending are not called.
        for (OnCompleteListener listener : pending) {
            listener.onComplete(this);
        }
    }
}
