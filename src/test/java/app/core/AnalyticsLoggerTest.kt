/*
 * Checks what AnalyticsLogger and the screens record through FirebaseAnalytics, read back from the
 * instance's userProperties and events and from TestApp.events(). TestApp is started before each
 * test and stopped after it, so the widget test starts with no events from the app-opening test.
 */
package app.core

import androidx.recyclerview.widget.RecyclerView
import app.settings.HomeFragment
import app.settings.SettingsFragment
import com.google.firebase.analytics.FirebaseAnalytics
import com.velmerex.usholli.UsholliApplication
import com.velmerex.usholli.activity.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testing.TestApp
import testing.tap
import testing.texts

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class AnalyticsLoggerTest {
    /**
     * A getter, so each read takes the instance for the application of the running test.
     */
    private val analytics get() = FirebaseAnalytics.getInstance(UsholliApplication.app)

    @Before fun setUp() = TestApp.start()
    @After fun tearDown() = TestApp.stop()

    @Test
    fun openingTheAppAndChangingASettingLogTheirEvents() {
        TestApp.storeRegion()
        TestApp.storeDays()
        val activity = TestApp.launch().get()
        TestApp.settle { activity.currentFragment is HomeFragment }
        // Once the home screen shows, the stored region becomes three user properties: its id,
        // province and city.
        assertEquals(mapOf("region_id" to "3", "province" to "Jawa Barat", "city" to "Kota Bandung"), analytics.userProperties)
        // The first two events are open_app followed by app_activated.
        assertEquals(listOf("open_app", "app_activated"), TestApp.events().take(2))

        activity.findViewById<android.view.View>(ViewIds.navSetting).performClick()
        TestApp.settle { (activity.currentFragment as? SettingsFragment)?.view?.texts()?.contains("Dhuha") == true }
        // Tapping the "Dhuha" row flips whether it is shown, and the logged parameter joins the
        // period id with the new flag.
        activity.currentFragment!!.requireView().findViewById<RecyclerView>(ViewIds.recyclerView).tap("Dhuha")
        val shown = analytics.events.last { it.name == "show_schedule" }
        assertEquals("dhuha false", shown.params!!.getString("period_and_shown"))
    }

    @Test
    fun widgetUpdatesLogOnceADay() {
        AnalyticsLogger.logVerticalWidgetUpdate()
        AnalyticsLogger.logVerticalWidgetUpdate()
        AnalyticsLogger.logHorizontalWidgetUpdate()
        // A second vertical update and a horizontal update on the same day add no widget event.
        // Only app_activated follows the first update.
        assertEquals(listOf("update_vertical_widget", "app_activated"), TestApp.events())
    }
}
