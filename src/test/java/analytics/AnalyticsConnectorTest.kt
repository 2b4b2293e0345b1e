/*
 * Exercises AnalyticsConnectorImpl against the object v2_2.s returns, whose recorded events,
 * options and dataCollectionEnabled flag the tests read. According to the companion's note, the
 * connector is built once per process. So the subscriber that captures its handlers lives in the
 * companion object, and the handlers outlast each test instance. A test publishes an event by
 * calling a captured handler directly.
 */
package analytics

import android.os.Bundle
import org.robolectric.RuntimeEnvironment
import com.google.android.gms.internal.measurement.v2_2
import com.google.firebase.b_2
import com.google.firebase.e_2
import events.EventSubscriber
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
class AnalyticsConnectorTest {
    companion object {
        /** The handler of each subscription, kept so a test can publish to it: the connector is built once a process. */
        private val handlers = mutableMapOf<Class<*>, EventSubscriber.Handler<*>>()
        /**
         * Stores the handler by event type and ignores the executor, so a later handle call runs
         * on the caller's thread.
         */
        private val subscriber = object : EventSubscriber {
            override fun <T> subscribe(type: Class<T>, executor: Executor, handler: EventSubscriber.Handler<in T>) {
                handlers[type] = handler
            }
        }
    }

    private val connector = AnalyticsConnectorImpl.getInstance(e_2(true, true), RuntimeEnvironment.getApplication(), subscriber)
    private val measurement = v2_2.s(null, null, null, null, null)

    @Test
    fun eventsAreCheckedAndClxAppEngagementIsMarked() {
        // Cleared first because the measurement object is shared and may hold events from earlier
        // tests.
        measurement.events.clear()
        connector.logEvent("clx", "_ae", null)
        connector.logEvent("fiam", "_ae", Bundle())
        connector.logEvent("Bad Origin", "shown", Bundle())
        connector.logEvent("fiam", "shown", Bundle().apply { putString("id", "1") })
        // Of four calls only two are recorded. "clx" with "_ae" gets _r=1 in a bundle even though
        // null was passed, "fiam" with "_ae" is dropped, and the "Bad Origin" origin is refused.
        assertEquals(listOf("clx:_ae:Bundle[{_r=1}]", "fiam:shown:Bundle[{id=1}]"), measurement.events)
    }

    @Test
    fun eachKnownOriginKeepsOneListener() {
        val listener = AnalyticsConnector.AnalyticsListener { _, _ -> }
        val clx = connector.registerListener("clx", listener)
        assertNotNull(clx)
        // A second listener for "clx" gets null, and so do an unlisted origin and a malformed one.
        assertNull(connector.registerListener("clx", listener))
        assertNull(connector.registerListener("other", listener))
        assertNull(connector.registerListener("Bad Origin", listener))
    }

    @Test
    @Suppress("UNCHECKED_CAST")
    fun aDataCollectionChangeReachesTheMeasurementService() {
        assertEquals(true, measurement.options.getBoolean("dataCollectionDefaultEnabled"))
        // The cast holds because the captured map keys each handler by the class it subscribed to.
        val handler = handlers[b_2::class.java] as EventSubscriber.Handler<b_2>
        // Publishing a payload of false turns collection off, while the options had started it on.
        handler.handle(object : EventSubscriber.Event<b_2> { override fun getPayload() = b_2(false) })
        assertEquals(false, measurement.dataCollectionEnabled)
    }
}
