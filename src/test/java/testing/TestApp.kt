package testing

import android.os.AsyncTask
import android.os.Looper
import app.location.RemoteData
import app.period.City
import app.prayer.PrayerTime
import app.util.BackgroundTasks
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.velmerex.usholli.UsholliApplication
import com.velmerex.usholli.activity.MainActivity
import filehost.FileHost
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlarmManager
import preferences.AppSettings
import preferences.PreferenceDelegate
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

/**
 * What the tests share: a clean start, a chosen time of day, stored rows, and waiting for the
 * app's background work.
 */
object TestApp {
    val bandung = City(3, "Jawa Barat", "Kota Bandung", 107.6191, -6.9175)
    private val defaultZone: TimeZone = TimeZone.getDefault()
    var host: FileHost? = null
    private val launched = mutableListOf<ActivityController<MainActivity>>()

    /**
     * Settings, stand-ins and the location cache start empty, the stand-in host runs, and the local
     * clock reads [hour]:[minute]. AppSettings keeps the preference files of the first application
     * that read them, and objects outlive a test, so both are cleared here.
     */
    fun start(hour: Int = 10, minute: Int = 0) {
        // Finds every delegate field by reflection, so a new setting is cleared without touching
        // this; commit() finishes the write before the test goes on.
        AppSettings::class.java.declaredFields.filter { PreferenceDelegate::class.java.isAssignableFrom(it.type) }.forEach {
            it.isAccessible = true
            (it.get(AppSettings) as PreferenceDelegate<*>).prefs.edit().clear().commit()
        }
        FirebaseAnalytics.getInstance(UsholliApplication.app).apply { events.clear(); userProperties.clear() }
        FirebaseCrashlytics.getInstance().exceptions.clear()
        RemoteData.apply { locating = false; freshLocation = null; lastLocation = null; currentRegion = null; lastUpdateTime = 0; networkCallbacks = emptyList(); gpsCallbacks = emptyList() }
        debug = null
        GeocoderThreads.onMainThread.clear()
        // The device lets the app set exact alarms, so no start opens that system setting.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        host = FileHost().start()
        setClock(hour, minute)
    }

    /**
     * Lets the app's background work of this test finish and deliver here, and not into the next
     * test's application.
     */
    fun stop() {
        // Four: one marker per named background queue plus one on AsyncTask's serial executor.
        val drained = CountDownLatch(4)
        listOf("bg_database", "bg_download", "bg_schedule").forEach { BackgroundTasks.submit({ drained.countDown() }, "drain", it) }
        AsyncTask.SERIAL_EXECUTOR.execute { drained.countDown() }
        // settle, not await, keeps the main looper running, so background work that posts back to
        // it can still finish.
        settle { drained.count == 0L }
        shadowOf(Looper.getMainLooper()).idle()
        // Closing the activities stops their countdown and compass timers, which post to the main
        // looper every second and would otherwise lay out this test's views in the next one.
        launched.filter { !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
        launched.clear()
        shadowOf(Looper.getMainLooper()).idle()
        host?.stop()
        // setClock changed the JVM-wide default zone; the next test must start from the real one.
        TimeZone.setDefault(defaultZone)
    }

    /** Starts MainActivity as the launcher does; stop() closes it. */
    fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup().also { launched += it }

    /** Makes Calendar.getInstance() read [hour]:[minute] now, through a default zone of that offset. */
    fun setClock(hour: Int, minute: Int) {
        // Starts early in a real minute, so the clock stays on the chosen minute while a test runs.
        while (System.currentTimeMillis() % 60_000 > 50_000) Thread.sleep(100)
        // Offset = wanted minute of day minus the UTC minute of day, folded into -720..719.
        // Wanting 10:00 at 03:00 UTC gives 420, so GMT+07:00.
        val minutes = Math.floorMod(hour * 60 + minute - System.currentTimeMillis() / 60_000, 1440L).let { if (it >= 720) it - 1440 else it }
        TimeZone.setDefault(TimeZone.getTimeZone("GMT%s%02d:%02d".format(if (minutes < 0) "-" else "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60)))
    }

    /** A stored region, as a pick leaves it, with the schedule version that keeps its rows. */
    fun storeRegion(region: City = bandung) {
        AppSettings.regionId = region.id
        AppSettings.province = region.province
        AppSettings.city = region.city
        AppSettings.scheduleVersion = 3
    }

    /**
     * Rows of [regionId] for the days [offsets] from today, all with the same times: Imsak 04:20,
     * Shubuh 04:30, Terbit 05:45, Dhuha 06:10, Dzuhur 11:50, Ashar 15:10, Maghrib 17:55, Isya 19:05.
     */
    fun storeDays(regionId: Int = bandung.id, offsets: IntRange = -1..1) = offMain {
        AppSettings.getDatabase().prayerTimeDao().insertAll(offsets.map { offset ->
            val day = Calendar.getInstance().apply { add(Calendar.DATE, offset) }
            // Calendar months count from 0, the rows from 1.
            PrayerTime(regionId, "Jawa Barat", "Kota Bandung", day[Calendar.YEAR], day[Calendar.MONTH] + 1, day[Calendar.DAY_OF_MONTH],
                4, 20, 4, 30, 5, 45, 6, 10, 11, 50, 15, 10, 17, 55, 19, 5)
        })
    }

    /** Runs [block] on another thread and waits for it: Room refuses the main thread. */
    fun <T> offMain(block: () -> T): T {
        var result: Result<T>? = null
        // runCatching carries a failure back, so getOrThrow rethrows it here instead of it ending
        // the worker thread.
        thread { result = runCatching(block) }.join()
        return result!!.getOrThrow()
    }

    /**
     * start() clears it, so one test's hook never labels another's timeout.
     */
    var debug: (() -> String)? = null

    /** Runs the main looper until [done] holds, while the app's background threads go on. */
    fun settle(timeoutMillis: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            // Idle first, so work posted to the main looper runs before each check of done.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting" + (debug?.invoke() ?: "") }
            Thread.sleep(20)
        }
    }

    /** The analytics events logged so far, by name. */
    fun events() = FirebaseAnalytics.getInstance(UsholliApplication.app).events.map { it.name }
}
