package events;

import java.util.concurrent.Executor;

/**
 * Delivers published events of a payload type to handlers, each on its own executor.
 */
public interface EventSubscriber {

    <T> void subscribe(Class<T> type, Executor executor, Handler<? super T> handler);

    interface Event<T> {
        T getPayload();
    }

    /**
     * Takes Event<? extends T>, so a handler of a supertype can receive events of its subtypes.
     */
    interface Handler<T> {
        void handle(Event<? extends T> event);
    }
}
