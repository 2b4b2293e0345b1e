package app.sequence;

import java.util.Iterator;
import java.util.NoSuchElementException;

import app.functions.SourceFunction;

public class SequenceSources {

    /**
     * The values of the source up to its first null. Each iteration calls the same source again,
     * so a used-up source yields nothing more.
     */
    public static <T> Sequence<T> fromSource(SourceFunction<T> source) {
        return () -> new Iterator<T>() {
            // Holds a fetched value until next() takes it, so repeated hasNext calls do not use up
            // the source.
            private T next;
            private boolean done;

            @Override
            public boolean hasNext() {
                if (next == null && !done) {
                    next = source.invoke();
                    // done is set at the first null and the source is not called again. A null
                    // from the source always ends the sequence and is never a value.
                    done = next == null;
                }
                return next != null;
            }

            @Override
            public T next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                T value = next;
                next = null;
                return value;
            }
        };
    }
}
