/*
 * Tests a task API in which a TaskCompletionSource settles its task once, through setResult,
 * setException or setCanceled, and the listeners and continuations registered on that task react
 * to the outcome. Every callback is given TaskExecutors.IMMEDIATE, and each assertion comes
 * straight after the settling call, so the tests rely on callbacks having run by then. The derived
 * tasks from continueWith, continueWithTask and onSuccessTask are checked for the result, failure
 * or cancellation they pass on.
 */
package tasks

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TaskTest {
    private val now = TaskExecutors.IMMEDIATE

    @Test
    fun listenersHearTheOutcomeWhetherAddedBeforeOrAfterIt() {
        val heard = mutableListOf<String>()
        val source = TaskCompletionSource<String>()
        source.task.addOnSuccessListener(now) { heard += "success $it" }
        // This failure listener must stay silent on success: the expected list below has no
        // "failure".
        source.task.addOnFailureListener(now) { heard += "failure" }
        source.setResult("done")
        // Added after completion, this listener still hears the stored result.
        source.task.addOnSuccessListener(now) { heard += "late $it" }
        assertEquals(listOf("success done", "late done"), heard)

        val failed = TaskCompletionSource<String>()
        failed.task.addOnFailureListener(now) { heard += "failure ${it.message}" }
        failed.task.addOnCanceledListener(now) { heard += "canceled" }
        failed.setException(IllegalStateException("boom"))
        val canceled = TaskCompletionSource<String>()
        canceled.task.addOnCanceledListener(now) { heard += "canceled" }
        canceled.setCanceled()
        assertEquals(listOf("success done", "late done", "failure boom", "canceled"), heard)
    }

    @Test
    fun continueWithMapsTheResultAndPassesAFailureOn() {
        val source = TaskCompletionSource<Int>()
        val doubled = source.task.continueWith(now) { it.result * 2 }
        source.setResult(21)
        assertEquals(42, doubled.result)

        val failing = TaskCompletionSource<Int>()
        val mapped = failing.task.continueWith(now) { it.result * 2 }
        failing.setException(IllegalArgumentException("bad"))
        assertTrue(mapped.exception is IllegalArgumentException)
    }

    @Test
    fun continueWithTaskCompletesWithTheReturnedTask() {
        val source = TaskCompletionSource<Int>()
        val inner = TaskCompletionSource<String>()
        var runs = 0
        val chained = source.task.continueWithTask(now) { runs++; inner.task }
        source.setResult(1)
        // The derived task waits for the returned inner task, not for the source.
        assertEquals(false, chained.isComplete)
        inner.setResult("inner")
        assertEquals("inner", chained.result)
        assertEquals(1, runs)
    }

    @Test
    fun onSuccessTaskSkipsTheContinuationOnFailure() {
        val source = TaskCompletionSource<Int>()
        var ran = false
        val next = source.task.onSuccessTask(now) { ran = true; TaskCompletionSource<Int>().task }
        source.setException(RuntimeException("no"))
        assertEquals(false, ran)
        assertEquals("no", next.exception!!.message)

        val ok = TaskCompletionSource<Int>()
        val inner = TaskCompletionSource<Int>()
        var runs = 0
        val chained = ok.task.onSuccessTask(now) { runs++; inner.task }
        ok.setResult(3)
        inner.setResult(4)
        assertEquals(4, chained.result)

        // A canceled returned task cancels the derived one, and the continuation runs once.
        val canceledInner = TaskCompletionSource<Int>()
        // ok.task has already succeeded, so this continuation runs as it is added and runs goes
        // from 1 to 2.
        val canceled = ok.task.onSuccessTask(now) { runs++; canceledInner.task }
        canceledInner.setCanceled()
        assertTrue(canceled.isCanceled)
        assertEquals(2, runs)
    }
}
