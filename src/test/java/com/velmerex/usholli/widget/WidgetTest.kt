/*
 * Renders home-screen widgets through the shadow AppWidgetManager at fixed clocks and checks their
 * texts. It also drives the widget settings activity. widget() creates a widget and waits until it
 * shows the expected text. With a region stored, it also waits for a footer ending in " H". Tests
 * store the region and days before creating a widget, so its first update already has them.
 */
package com.velmerex.usholli.widget

import android.appwidget.AppWidgetManager
import android.view.View
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import app.core.ViewIds
import app.period.DhuhurPeriod
import com.velmerex.usholli.R
import com.velmerex.usholli.UsholliApplication
import com.velmerex.usholli.activity.WidgetActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import preferences.AppSettings
import testing.TestApp
import testing.texts

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(UsholliApplication.app))

    @Before fun setUp() = TestApp.start(hour = 10, minute = 0)
    @After fun tearDown() = TestApp.stop()

    /** A new widget once it shows [shows]; with a region, once the footer is filled too, as the last step of an update. */
    private fun widget(provider: Class<out VerticalWidgetProvider>, layout: Int, shows: String): View {
        val id = widgets.createWidget(provider, layout)
        TestApp.settle {
            val texts = widgets.getViewFor(id).texts()
            // Without a region the footer check is skipped, and only the shows text is awaited.
            texts.any { it.contains(shows) } && (!AppSettings.hasRegion() || texts.any { it.endsWith(" H") })
        }
        return widgets.getViewFor(id)
    }

    @Test
    fun theVerticalWidgetShowsTodayWithTheNextPeriodInTheHeader() {
        TestApp.storeRegion()
        TestApp.storeDays()
        // Turning Dhuha off must hide its row, llDhuha. Dhuhur at 11:50 is still the next period
        // after 10:00.
        AppSettings.dhuhaShown = false
        val view = widget(VerticalWidgetProvider::class.java, R.layout.widget_vertical, "jam lagi")

        // 11:50 is 110 minutes away, rounded to two hours.
        assertEquals("${DhuhurPeriod.name} \u00b12 jam lagi", view.findViewById<android.widget.TextView>(R.id.tvHeader).text.toString())
        assertEquals(View.GONE, view.findViewById<View>(R.id.llDhuha).visibility)
        assertTrue(view.texts().containsAll(listOf("Imsak", "04:20", "Terbit", "05:45", "Isya", "19:05")))
        assertTrue(view.findViewById<android.widget.TextView>(R.id.tvFooter).text.endsWith(" H"))
        assertEquals(View.GONE, view.findViewById<View>(R.id.flEmpty).visibility)
    }

    @Test
    fun theHorizontalWidgetNamesTheCityAndCountsDownAfterIsyaToTomorrow() {
        // The clock is set before storing and creating the widget. From 21:00, after Isya at
        // 19:05, the next period is tomorrow's Shubuh at 04:30, 7.5 hours away, shown as ±8. The
        // footer must start with today's date string followed by " / ".
        TestApp.setClock(21, 0)
        TestApp.storeRegion()
        TestApp.storeDays()
        val view = widget(HorizontalWidgetProvider::class.java, R.layout.widget_horizontal, "jam lagi")
        // From 21:00 to Shubuh at 04:30 tomorrow, with Imsak hidden in this variant.
        assertEquals("Kota Bandung | Shubuh \u00b18 jam lagi", view.findViewById<android.widget.TextView>(R.id.tvHeader).text.toString())
        assertEquals(View.GONE, view.findViewById<View>(R.id.llImsak).visibility)
        assertTrue(view.findViewById<android.widget.TextView>(R.id.tvFooter).text.startsWith(app.core.getTodayDateString() + " / "))
    }

    /**
     * With no region stored, the widget shows the empty-state text in tvEmpty.
     */
    @Test
    fun withoutARegionTheWidgetAsksForOne() {
        val view = widget(VerticalWidgetProvider::class.java, R.layout.widget_vertical, "lokasi")
        assertEquals("Silakan melengkapi data lokasi Anda terlebih dahulu untuk menampilkan jadwal sholat",
            view.findViewById<android.widget.TextView>(R.id.tvEmpty).text.toString())
    }

    /**
     * After recreate, the activity must hold exactly one DialogFragment, the one tagged "widget",
     * not a second copy.
     */
    @Test
    fun aRecreatedWidgetActivityKeepsOneDialog() {
        val controller = Robolectric.buildActivity(WidgetActivity::class.java).setup()
        controller.recreate()
        TestApp.settle { controller.get().supportFragmentManager.findFragmentByTag("widget")?.isResumed == true }
        assertEquals(1, controller.get().supportFragmentManager.fragments.count { it is androidx.fragment.app.DialogFragment })
    }

    @Test
    fun aWidgetSettingIsStoredAndTheWidgetsRedrawn() {
        TestApp.storeRegion()
        TestApp.storeDays()
        val activity = Robolectric.buildActivity(WidgetActivity::class.java).setup().get()
        // The elvis result is compared, so a missing view or list counts as 0. The test waits for
        // at least four rows.
        TestApp.settle { activity.supportFragmentManager.findFragmentByTag("widget")?.view?.findViewById<RecyclerView>(ViewIds.recyclerView)?.childCount ?: 0 >= 4 }
        val list = activity.supportFragmentManager.findFragmentByTag("widget")!!.requireView().findViewById<RecyclerView>(ViewIds.recyclerView)
        // Spinners are collected in row order from the rows that have one. Selecting index 1 on
        // the second spinner, without animation, must store the dark theme.
        val spinners = (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<Spinner>(R.id.spinner) }
        spinners[1].setSelection(1, false)
        TestApp.settle { AppSettings.widgetTheme == "dark" }

        (activity.supportFragmentManager.findFragmentByTag("widget") as androidx.fragment.app.DialogFragment).dismiss()
        // Dismissing the dialog finishes the activity. Both widget providers must then receive an
        // update broadcast, matched by component short class name.
        TestApp.settle { activity.isFinishing }
        val redrawn = shadowOf(UsholliApplication.app).broadcastIntents.map { it.component?.shortClassName }
        assertTrue(redrawn.toString(), redrawn.containsAll(listOf(".widget.VerticalWidgetProvider", ".widget.HorizontalWidgetProvider")))
    }
}
