/*
 * Tests alarm scheduling and delivery through AlarmScheduler, NotificationReceiver, BootReceiver
 * and the per-period notification dialog. Before each test the clock is set to 10:00, a region and
 * its days are stored, and notification posting is granted. Alarms and posted notifications are
 * read through Robolectric shadows of AlarmManager and NotificationManager. Scheduling finishes
 * after the call returns, so each step waits with TestApp.settle for a visible change before it
 * asserts.
 */
package app.menu

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import app.core.ViewIds
import app.period.DhuhurPeriod
import app.settings.HomeFragment
import app.settings.NotificationSettingDialog
import com.velmerex.usholli.R
import com.velmerex.usholli.UsholliApplication
import com.velmerex.usholli.activity.MainActivity
import com.velmerex.usholli.alarm.BootReceiver
import com.velmerex.usholli.alarm.NotificationReceiver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import preferences.AppSettings
import testing.TestApp
import testing.tap
import testing.texts
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class AlarmsTest {
    private val app get() = UsholliApplication.app
    /**
     * Getters, so each read takes a fresh shadow of the current application's service.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before fun setUp() {
        TestApp.start(hour = 10, minute = 0)
        TestApp.storeRegion()
        TestApp.storeDays()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After fun tearDown() = TestApp.stop()

    /** The alarms set, as (action, hour:minute, the period's notification type). */
    private fun scheduled(): List<Triple<String?, String, String?>> = alarms.scheduledAlarms.map {
        // The pending intent's saved intent carries the action and the extras the receiver reads.
        val intent = shadowOf(it.operation).savedIntent
        val time = Calendar.getInstance().apply { timeInMillis = it.triggerAtTime }
        // Only the text after the last dot of the action is kept, so alarms compare as "ADZAN",
        // "REMINDER" or "DETECT_LOCATION".
        Triple(intent.action?.substringAfterLast('.'), "%02d:%02d".format(time[Calendar.HOUR_OF_DAY], time[Calendar.MINUTE]), intent.getStringExtra("notif_type"))
    }

    private fun resetAlarms() {
        AlarmScheduler.resetAlarms(app)
        // resetAlarms can return before any alarm is set, so this waits until at least one exists.
        TestApp.settle { alarms.scheduledAlarms.isNotEmpty() }
    }

    @Test
    fun theNextPeriodGetsItsAdzanReminderAndLocationAlarms() {
        AppSettings.autoDetectLocation = true
        resetAlarms()
        // At 10:00 the next period is dhuhur at 11:50. It gets an adzan alarm at 11:50 and a
        // reminder ten minutes earlier at 11:40. With auto-detect on, a location alarm is also set
        // at 11:20.
        TestApp.settle { alarms.scheduledAlarms.size == 3 }
        assertEquals(
            setOf(Triple("ADZAN", "11:50", "adzan"), Triple("REMINDER", "11:40", "default"), Triple("DETECT_LOCATION", "11:20", null)),
            scheduled().toSet()
        )
    }

    @Test
    fun afterIsyaTheAlarmIsTomorrowsImsakInAlarmMode() {
        // At 21:00 the day's last period has passed, so the next alarm falls on the following day.
        TestApp.setClock(21, 0)
        AppSettings.alarmMode = true
        resetAlarms()
        TestApp.settle { alarms.scheduledAlarms.size == 2 }
        val adzan = alarms.scheduledAlarms.first { shadowOf(it.operation).savedIntent.action!!.endsWith("ADZAN") }
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DATE, 1) }
        // Only the day of month is compared, since the minute depends on the stored rows.
        assertEquals(tomorrow[Calendar.DAY_OF_MONTH], Calendar.getInstance().apply { timeInMillis = adzan.triggerAtTime }[Calendar.DAY_OF_MONTH])
        assertEquals("imsak", shadowOf(adzan.operation).savedIntent.getStringExtra("period_id"))
        // Both alarms are alarm clocks; the next is the reminder, ten minutes before.
        assertEquals(adzan.triggerAtTime - 600_000, app.getSystemService(AlarmManager::class.java).nextAlarmClock?.triggerTime)
    }

    @Test
    fun withoutTodaysRowsTheFallbackRuns() {
        // The rows are cleared off the main thread because the DAO is called through offMain.
        TestApp.offMain { AppSettings.getDatabase().prayerTimeDao().clear() }
        var fellBack = false
        // With no rows for today, the fallback callback runs instead of any scheduling, and the
        // test waits for it.
        AlarmScheduler.resetAlarms(app, null) { fellBack = true }
        TestApp.settle { fellBack }
        assertEquals(emptyList<Any>(), scheduled())
    }

    private fun receive(intent: Intent) {
        NotificationReceiver().onReceive(app, intent)
        // After an adzan the receiver sets alarms again, so the wait ends when alarms exist. A
        // reminder ends the wait at once.
        TestApp.settle { alarms.scheduledAlarms.isNotEmpty() || intent.action!!.endsWith("REMINDER") }
    }

    @Test
    fun anAdzanAlarmPostsTheAdzanAndStoresItsKey() {
        TestApp.setClock(11, 51)
        // One minute after the 11:50 time, so the adzan is shown.
        receive(NotificationReceiver.adzanIntent(app, "dhuhur", DhuhurPeriod.name, 11, 50, "adzan", "Adzan", null, true))

        val posted = notifications.allNotifications.single()
        assertEquals("Waktunya adzan ${DhuhurPeriod.name}", shadowOf(posted).contentTitle)
        assertEquals("Untuk wilayah Kota Bandung dan sekitarnya", shadowOf(posted).contentText)
        // No adzan file was downloaded, so the channel plays takbir.
        assertEquals("takbir_default_v240", posted.channelId)
        // The stored key starts with the period id. Its last part, 711, equals the receive time in
        // minutes: 11 × 60 + 51.
        assert(AppSettings.lastNotificationHash.startsWith("dhuhur-"))
        assert(AppSettings.lastNotificationHash.endsWith("|711"))
    }

    @Test
    fun anAdzanMoreThanFifteenMinutesLateIsNotShown() {
        // Fifteen minutes after 11:50, the adzan is not posted.
        TestApp.setClock(12, 5)
        receive(NotificationReceiver.adzanIntent(app, "dhuhur", DhuhurPeriod.name, 11, 50, "adzan", "Adzan", null, true))
        assertEquals(0, notifications.allNotifications.size)
        // The key is still stored even though nothing was shown: 12 × 60 + 5 = 725.
        assert(AppSettings.lastNotificationHash.endsWith("|725"))
    }

    @Test
    fun aReminderShowsOnlyBeforeThePeriod() {
        // At 11:40 the reminder comes ten minutes before 11:50, and the title counts those
        // minutes.
        TestApp.setClock(11, 40)
        receive(NotificationReceiver.reminderIntent(app, "dhuhur", DhuhurPeriod.name, 11, 50, 10))
        assertEquals("10 menit lagi memasuki waktu ${DhuhurPeriod.name}", shadowOf(notifications.allNotifications.single()).contentTitle)

        // Cleared so the second check sees only what the second receive posts.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        TestApp.setClock(11, 50)
        // At 11:50 the period has begun, so the same reminder posts nothing.
        receive(NotificationReceiver.reminderIntent(app, "dhuhur", DhuhurPeriod.name, 11, 50, 10))
        assertEquals(0, notifications.allNotifications.size)
    }

    @Test
    fun aTypeOfNothingPostsNothing() {
        TestApp.setClock(11, 51)
        // The type "nothing", labelled "Tidak Ada", suppresses the notification even though the
        // adzan is on time.
        receive(NotificationReceiver.adzanIntent(app, "dhuhur", DhuhurPeriod.name, 11, 50, "nothing", "Tidak Ada", null, true))
        assertEquals(0, notifications.allNotifications.size)
    }

    @Test
    fun aTypeChosenInThePreferenceDialogIsStoredAndCarriedByTheNextAlarm() {
        val activity = TestApp.launch().get()
        // Waits until the home list has bound the row showing 11:50, dhuhur's time.
        TestApp.settle { (activity.currentFragment as? HomeFragment)?.view?.findViewById<RecyclerView>(ViewIds.recyclerView)?.texts()?.contains("11:50") == true }
        val list = (activity.currentFragment as HomeFragment).requireView().findViewById<RecyclerView>(ViewIds.recyclerView)
        // Only attached children are searched, so the row must be laid out on this tall screen.
        val row = (0 until list.childCount).map { list.getChildAt(it) }.first { it.texts().contains("11:50") }
        row.findViewById<android.view.View>(R.id.btnPreference).performClick()
        TestApp.settle { (activity.supportFragmentManager.findFragmentByTag("preference") as? NotificationSettingDialog)?.view?.texts()?.contains("Adzan") == true }
        val dialog = activity.supportFragmentManager.findFragmentByTag("preference") as NotificationSettingDialog
        val types = dialog.requireView().findViewById<RecyclerView>(ViewIds.recyclerView)
        // The first row in the dialog list that holds a spinner is the type picker.
        val spinner = (0 until types.childCount).map { types.getChildAt(it) }.firstNotNullOf { it.findViewById<Spinner>(R.id.spinner) }
        val labels = (0 until spinner.adapter.count).map { spinner.adapter.getItem(it).toString() }
        // Ringtone entries depend on the device's ringtones, so they are filtered out before the
        // fixed labels are compared.
        assertEquals(listOf("Tidak Ada", "Sunyi", "Getar", "Bawaan Sistem", "Takbir", "Adzan"), labels.filter { !it.startsWith("Ringtone") })

        // "Simulasi" posts a notification at once, titled with a "[Simulasi]" prefix.
        dialog.requireView().findViewById<RecyclerView>(ViewIds.recyclerView).tap("Simulasi")
        assertEquals("[Simulasi] Waktunya adzan ${DhuhurPeriod.name}", shadowOf(notifications.allNotifications.single()).contentTitle)

        spinner.setSelection(labels.indexOf("Takbir"), false)
        // The selection is saved asynchronously, so the setting is polled through the DAO off the
        // main thread until it reads "takbir".
        TestApp.settle { TestApp.offMain { AppSettings.getDatabase().settingDao().getSetting("dhuhur") }.firstOrNull()?.notifType == "takbir" }
        // Existing alarms are cancelled so that resetAlarms waits for new ones, which carry the
        // new type.
        alarms.scheduledAlarms.toList().forEach { app.getSystemService(AlarmManager::class.java).cancel(it.operation) }
        resetAlarms()
        assertEquals("takbir", scheduled().first { it.first == "ADZAN" }.third)
    }

    @Test
    fun bootSetsTheAlarmsAgainAndRedrawsTheWidgets() {
        // A boot broadcast alone is enough to set the alarms again.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        TestApp.settle { alarms.scheduledAlarms.isNotEmpty() }
        assertEquals(Triple("ADZAN", "11:50", "adzan"), scheduled().first { it.first == "ADZAN" })
        val broadcasts = shadowOf(app).broadcastIntents.map { it.component?.shortClassName }
        // Receivers are compared by short class name. The lambda prints the broadcasts if the
        // check fails.
        assert(broadcasts.containsAll(listOf(".widget.VerticalWidgetProvider", ".widget.HorizontalWidgetProvider"))) { broadcasts }
    }
}
