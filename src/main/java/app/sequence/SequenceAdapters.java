package app.sequence;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

public class SequenceAdapters {

    /**
     * A sequence over the iterator's remaining values; it can be iterated only once.
     */
    public static <T> Sequence<T> fromIterator(Iterator<T> iterator) {
        // The lambda returns the same iterator every time, so without the guard a second pass
        // would get an already drained iterator.
        return makeSingleUse(() -> iterator);
    }

    /**
     * The same values, but a second iteration throws IllegalStateException.
     */
    public static <T> Sequence<T> makeSingleUse(Sequence<T> sequence) {
        AtomicBoolean used = new AtomicBoolean();
        return () -> {
            // getAndSet checks and marks in one atomic step, so only one caller ever gets the
            // iterator.
            if (used.getAndSet(true)) {
                throw new IllegalStateException("This sequence can be consumed only once.");
            }
            return sequence.iterator();
        };
    }
}
