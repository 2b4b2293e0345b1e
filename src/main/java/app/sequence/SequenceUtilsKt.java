/*
 * Static entry points for building and converting Sequence values; each passes its argument to
 * SequenceSources, SequenceAdapters or SequenceUtilsBase and returns that result unchanged.
 */
package app.sequence;

import java.util.Iterator;
import java.util.List;

import app.functions.SourceFunction;

public final class SequenceUtilsKt extends SequenceUtilsBase {
   public static Sequence fromSource(SourceFunction sourceFunction) {
      return SequenceSources.fromSource(sourceFunction);
   }

   public static Sequence fromIterator(Iterator $this$asSequence) {
      return SequenceAdapters.fromIterator($this$asSequence);
   }

   public static Sequence makeSingleUse(Sequence $this$constrainOnce) {
      return SequenceAdapters.makeSingleUse($this$constrainOnce);
   }

   /**
    * Qualified with SequenceUtilsBase because this method hides the inherited one; an unqualified
    * call would recurse into itself, as in toList.
    */
   public static Iterable asIterable(Sequence $this$asIterable) {
      return SequenceUtilsBase.asIterable($this$asIterable);
   }

   public static List toList(Sequence $this$toList) {
      return SequenceUtilsBase.toList($this$toList);
   }
}
