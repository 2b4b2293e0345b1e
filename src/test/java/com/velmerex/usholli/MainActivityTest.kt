/*
 * Checks the first screen for a user with a stored region and days: at the 10:00 clock the
 * activity opens on the home schedule, listing each period with its time from the test data, and
 * the toolbar names the period in progress.
 */
package com.velmerex.usholli

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.core.ViewIds
import app.settings.HomeFragment
import com.velmerex.usholli.activity.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testing.TestApp
import testing.texts

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class MainActivityTest {
    @Before fun setUp() = TestApp.start(hour = 10, minute = 0)
    @After fun tearDown() = TestApp.stop()

    @Test
    fun startsOnTheScheduleScreenWithTodaysPeriods() {
        TestApp.storeRegion()
        TestApp.storeDays()

        val activity = TestApp.launch().get()
        // Waiting for Isya's 19:05 means the list is bound far enough to read every checked time.
        TestApp.settle { (activity.currentFragment as? HomeFragment)?.view?.findViewById<RecyclerView>(ViewIds.recyclerView)?.texts()?.contains("19:05") == true }

        val home = activity.currentFragment as HomeFragment
        val rows = home.requireView().findViewById<RecyclerView>(ViewIds.recyclerView).texts()
        // At 10:00 Dhuha is the period in progress, so it names the screen.
        assertEquals("Dhuha", home.requireView().findViewById<Toolbar>(ViewIds.toolbar).title)
        // The rows are passed as the failure message so a mismatch shows what was rendered. 11:50
        // is checked as a time without its label.
        assertTrue(rows.toString(), rows.containsAll(listOf("Imsak", "04:20", "Shubuh", "04:30", "Terbit", "05:45", "Dhuha", "06:10", "11:50", "Ashar", "15:10", "Maghrib", "17:55", "Isya", "19:05")))
        assertTrue(rows.any { it.startsWith("Usholli ") })
    }
}
