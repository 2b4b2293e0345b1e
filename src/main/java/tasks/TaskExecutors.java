package tasks;

import java.util.concurrent.Executor;

public final class TaskExecutors {
    /**
     * Runs the work on the calling thread.
     */
    public static final Executor IMMEDIATE = Runnable::run;

    /**
     * The private constructor keeps the class from being instantiated, since it only holds
     * constants.
     */
    private TaskExecutors() {
    }
}
