/*
 * Tests HomeFragment on a tall screen, with the clock at 10:00 and a stored region and its days.
 * It covers the countdown header, selecting a card, the late and blocked adzan warnings in the
 * list, and the Hijri date text. home() launches the activity and waits until the list shows
 * 19:05, so the cards are bound before a test reads them.
 */
package app.settings

import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.core.ViewIds
import app.core.buildScheduleKey
import app.core.getHijriDateText
import app.period.DhuhurPeriod
import app.prayer.PrayerTime
import com.velmerex.usholli.activity.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import preferences.AppSettings
import testing.TestApp
import testing.tap
import testing.texts
import java.time.LocalDate
import java.time.temporal.ChronoUnit

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class HomeFragmentTest {
    @Before fun setUp() = TestApp.start(hour = 10, minute = 0)
    @After fun tearDown() = TestApp.stop()

    private fun home(): HomeFragment {
        TestApp.storeRegion()
        TestApp.storeDays()
        val activity = TestApp.launch().get()
        TestApp.settle { (activity.currentFragment as? HomeFragment)?.view?.findViewById<RecyclerView>(ViewIds.recyclerView)?.texts()?.contains("19:05") == true }
        return activity.currentFragment as HomeFragment
    }

    /**
     * Reads the header's countdown text as a string.
     */
    private fun HomeFragment.countdown() = requireView().findViewById<TextView>(ViewIds.countdownText).text.toString()

    @Test
    fun theHeaderCountsDownToTheNextPeriod() {
        val home = home()
        TestApp.settle { home.countdown().isNotEmpty() }
        // From 10:00 to 11:50 is one hour fifty. As seconds pass, the text may read exactly
        // 01:50:00 or any 01:49:xx.
        assertTrue(home.countdown(), home.countdown().matches(Regex("${DhuhurPeriod.name} -01:(49:[0-5]\\d|50:00)")))
    }

    @Test
    fun afterIsyaTheCountdownCrossesMidnightToImsak() {
        // At 23:30 the countdown runs past midnight: 23:30 plus 4:50 is an imsak at 04:20 the next
        // day.
        TestApp.setClock(23, 30)
        val home = home()
        TestApp.settle { home.countdown().isNotEmpty() }
        assertTrue(home.countdown(), home.countdown().matches(Regex("Imsak -04:(49:[0-5]\\d|50:00)")))
        // The toolbar keeps the current period, Isya, while the countdown targets tomorrow.
        assertEquals("Isya", home.requireView().findViewById<Toolbar>(ViewIds.toolbar).title)
    }

    @Test
    fun tappingACardSelectsItsPeriodAndBackClearsIt() {
        val home = home()
        val list = home.requireView().findViewById<RecyclerView>(ViewIds.recyclerView)
        list.tap("Ashar")
        TestApp.settle { home.requireView().findViewById<Toolbar>(ViewIds.toolbar).title == "Ashar" }
        // The selected card's details show its notification type and its ten-minute reminder.
        assertTrue(home.requireView().texts().containsAll(listOf(": adzan", ": 10 menit")))

        // Back returns true when it clears a selection. The toolbar then returns to the current
        // period, Dhuha at 10:00.
        assertTrue(home.consumeBackPress())
        assertEquals("Dhuha", home.requireView().findViewById<Toolbar>(ViewIds.toolbar).title)
        assertTrue(home.requireView().texts().contains("Kota Bandung"))
    }

    @Test
    fun delayIsTheMinutesBetweenTheStoredAndTheCurrentKey() {
        val home = HomeFragment()
        // With no stored key, the first call stores the given key and returns 0.
        assertEquals(0, home.getDelayMinutes("dhuha-2026|370"))
        assertEquals("dhuha-2026|370", AppSettings.lastNotificationHash)
        AppSettings.lastNotificationHash = "dhuha-2026|377"
        // Same period and date: 377 − 370 = 7 minutes.
        assertEquals(7, home.getDelayMinutes("dhuha-2026|370"))
        AppSettings.lastNotificationHash = "shubuh-2026|270"
        // A key for another period has no comparable delay, so the result is Int.MAX_VALUE.
        assertEquals(Int.MAX_VALUE, home.getDelayMinutes("dhuha-2026|370"))
    }

    @Test
    fun aLateLastAdzanShowsTheWarningWhoseButtonTurnsOnAlarmMode() {
        // At 12:00 the last adzan was Dzuhur's, at 11:50, and it came at 11:57.
        TestApp.setClock(12, 0)
        val today = java.util.Calendar.getInstance()
        // Builds today's dhuhur key at 11:57. Against the 11:50 time, that gives the
        // "keterlambatan 7 menit" warning.
        AppSettings.lastNotificationHash = buildScheduleKey("dhuhur", today[java.util.Calendar.YEAR], today[java.util.Calendar.MONTH] + 1, today[java.util.Calendar.DAY_OF_MONTH], 11, 57)
        val home = home()
        val list = home.requireView().findViewById<RecyclerView>(ViewIds.recyclerView)
        assertTrue(list.texts().toString(), list.texts().any { it.contains("keterlambatan 7 menit") })

        // "Aktifkan" turns alarm mode on, and the warning then leaves the list.
        list.tap("Aktifkan")

        assertEquals(true, AppSettings.alarmMode)
        TestApp.settle { list.texts().none { it.contains("keterlambatan") } }
    }

    @Test
    fun aLastAdzanKeyOfAnotherPeriodShowsTheBlockedWarningWhoseHelpOpensTheFaq() {
        TestApp.setClock(12, 0)
        // At 12:00 the last expected adzan is dhuhur's, so a key from ashar triggers the blocked
        // warning instead of a delay.
        AppSettings.lastNotificationHash = "ashar-2026|910"
        val home = home()
        val list = home.requireView().findViewById<RecyclerView>(ViewIds.recyclerView)
        assertTrue(list.texts().any { it.contains("diblokir oleh aplikasi penghemat baterai") })

        // "Bantuan" opens the fragment tagged "faq", and "Jangan ingatkan lagi" stores the opt-out
        // flag and removes the warning.
        list.tap("Bantuan")
        TestApp.settle { home.requireActivity().supportFragmentManager.findFragmentByTag("faq") != null }
        list.tap("Jangan ingatkan lagi")
        assertEquals(true, AppSettings.dontShowBlockerWarning)
        TestApp.settle { list.texts().none { it.contains("diblokir") } }
    }

    @Test
    fun theHijriDateTurnsAtMaghribAndMovesWithTheCorrection() {
        // A row in which only the maghrib hour varies. Every other time is zero.
        fun day(maghribHour: Int) = PrayerTime(3, null, null, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, maghribHour, 0, 0, 0)
        // A correction of this many days shows 11 March 2024, 1 Ramadhan 1445 in the arithmetic calendar.
        val toKnownDay = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.of(2024, 3, 11)).toInt()
        AppSettings.hijriCorrection = toKnownDay
        // At 10:00, before a maghrib at 18:00 and after one at 09:00.
        assertEquals("01 Ramadhan 1445 H", getHijriDateText(day(18)))
        // A maghrib at 09:00 has already passed at 10:00, so the date moves on to the 2nd.
        assertEquals("02 Ramadhan 1445 H", getHijriDateText(day(9)))
        // One day less of correction moves the same moment back to 29 Sya'ban.
        AppSettings.hijriCorrection = toKnownDay - 1
        assertEquals("29 Sya'ban 1445 H", getHijriDateText(day(18)))
    }
}
