/*
 * Checks the SequenceUtilsKt adapters. A source function becomes a sequence that ends at its first
 * null, an iterator becomes a sequence and then an iterable, and a single-use wrapper allows only
 * one pass.
 */
package app.sequence

import app.functions.SourceFunction
import org.junit.Assert.assertEquals
import org.junit.Test

class SequenceUtilsTest {
    @Test
    fun aSourceYieldsItsValuesUpToTheFirstNull() {
        var next = 0
        val source = object : SourceFunction<Int> {
            // Returns 0, 1 and 2, then null, which ends the sequence.
            override fun invoke(): Int? = if (next < 3) next++ else null
        }
        assertEquals(listOf(0, 1, 2), SequenceUtilsKt.toList(SequenceUtilsKt.fromSource(source)))
        assertEquals(listOf(1, 2), SequenceUtilsKt.asIterable(SequenceUtilsKt.fromIterator(listOf(1, 2).iterator())).toList())
    }

    @Test(expected = IllegalStateException::class)
    fun aSingleUseSequenceRefusesASecondPass() {
        // The wrapper lets the first toList through; the second throws the expected
        // IllegalStateException.
        val once = SequenceUtilsKt.makeSingleUse(SequenceUtilsKt.fromIterator(listOf("a").iterator()))
        assertEquals(listOf("a"), SequenceUtilsKt.toList(once))
        SequenceUtilsKt.toList(once)
    }
}
