/*
 * Bridges Sequence to Java collections: asIterable calls iterator() anew for each loop, and toList
 * drains one iterator.
 */
package app.sequence;

import java.util.ArrayList;
import java.util.List;

public class SequenceUtilsBase {

    public static <T> Iterable<T> asIterable(Sequence<T> sequence) {
        return sequence::iterator;
    }

    public static <T> List<T> toList(Sequence<T> sequence) {
        List<T> list = new ArrayList<>();
        sequence.iterator().forEachRemaining(list::add);
        return list;
    }
}
