/*
 * Runs the alarm receiver and job services without a scheduler. work() builds a service and calls
 * its onHandleWork by reflection. Tests then simulate fixes or a missing host and check the stored
 * region, the scheduled alarms and how many days per year the DAO holds. setUp stores only a
 * region. Days are stored by locationJobAt, while the update tests rely on the job to download
 * them. keptThisYear is the expected count of this year's rows after a new download.
 */
package com.velmerex.usholli.alarm

import android.app.AlarmManager
import android.app.job.JobScheduler
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import androidx.core.app.JobIntentService
import app.location.RemoteData
import com.velmerex.usholli.UsholliApplication
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import preferences.AppSettings
import testing.GeocoderThreads
import testing.TestApp
import java.time.LocalDate
import java.time.temporal.ChronoUnit

@RunWith(RobolectricTestRunner::class)
class BackgroundJobsTest {
    private val app get() = UsholliApplication.app
    /**
     * A getter, so each use takes the shadow of the AlarmManager at that moment.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    @Before fun setUp() {
        TestApp.start(hour = 10, minute = 0)
        TestApp.storeRegion()
    }

    @After fun tearDown() = TestApp.stop()

    /** Runs a job as JobScheduler would hand it to the service. */
    private fun <T : JobIntentService> work(service: Class<T>) {
        // The service is created but never started. onHandleWork is not public, so it is opened
        // with isAccessible and given an empty Intent.
        val instance = Robolectric.buildService(service).create().get()
        service.getDeclaredMethod("onHandleWork", Intent::class.java).apply { isAccessible = true }.invoke(instance, Intent())
    }

    /**
     * Runs the DAO count inside TestApp.offMain. It returns how many days of the given year are
     * stored for the current regionId.
     */
    private fun rows(year: Int) = TestApp.offMain { AppSettings.getDatabase().prayerTimeDao().getPrayerTimesForYear(AppSettings.regionId, year).size }

    /** This year's days that resetAlarms leaves: yesterday on, or the whole year on its first day. */
    private val keptThisYear get() = LocalDate.now().let { today ->
        ChronoUnit.DAYS.between(maxOf(today.minusDays(1), today.withDayOfYear(1)), today.withDayOfYear(today.lengthOfYear())).toInt() + 1
    }

    @Test
    fun theDetectLocationAlarmQueuesTheLocationJob() {
        // Delivering the receiver's own intent must leave exactly one pending job, with id 100.
        LocationReceiver().onReceive(app, LocationReceiver.createIntent(app))
        assertEquals(listOf(100), app.getSystemService(JobScheduler::class.java).allPendingJobs.map { it.id })
    }

    /** The location job, with auto-detect on, that gets a GPS fix at [latitude], [longitude]. */
    private fun locationJobAt(latitude: Double, longitude: Double) {
        // Stores days and turns auto-detect on before the job runs. The GPS fix is sent only once
        // two location listeners are registered, so it reaches the job's request.
        TestApp.storeDays()
        AppSettings.autoDetectLocation = true
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        work(LocationJobService::class.java)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        TestApp.settle { locations.locationUpdateListeners.size == 2 }
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { this.latitude = latitude; this.longitude = longitude; accuracy = 30f })
    }

    @Test
    @Config(shadows = [GeocoderThreads::class])
    fun aFixInAnotherRegionDownloadsItAndSetsTheAlarms() {
        // Surabaya, far from the stored Bandung.
        locationJobAt(-7.2575, 112.7521)
        TestApp.settle { alarms.scheduledAlarms.isNotEmpty() }
        assertEquals(8, AppSettings.regionId)
        assertEquals("Kota Surabaya", AppSettings.city)
        // The fix came on the main looper; the region's name was looked up off it.
        assertEquals(listOf(false), GeocoderThreads.onMainThread)
        // Worked number: on 15 March of a 365-day year keptThisYear is 293, from 14 March to 31
        // December. On 1 January it is the whole year.
        assertEquals(keptThisYear, rows(LocalDate.now().year))
    }

    /**
     * A fix close to the stored region leaves regionId at 3 and schedules nothing. currentRegion
     * being set shows the fix was handled.
     */
    @Test
    fun aFixInTheStoredRegionChangesNothing() {
        locationJobAt(-6.92, 107.62)
        TestApp.settle { RemoteData.currentRegion != null }
        assertEquals(3, AppSettings.regionId)
        assertEquals(0, alarms.scheduledAlarms.size)
    }

    @Test
    fun theUpdateJobDownloadsThisAndNextYearAndSetsTheAlarms() {
        work(UpdateJobService::class.java)
        TestApp.settle { alarms.scheduledAlarms.isNotEmpty() }
        // Each year's stored days read back, not one day of it.
        assertEquals(listOf(keptThisYear, LocalDate.now().plusYears(1).lengthOfYear()),
            listOf(rows(LocalDate.now().year), rows(LocalDate.now().year + 1)))
    }

    /**
     * With the missing host, the job schedules no alarm and a toast asks the user to open the app
     * to sync.
     */
    @Test
    fun aFailedUpdateAsksToOpenTheApp() {
        System.setProperty("usholli.fileHost", TestApp.host!!.url + "/missing")
        work(UpdateJobService::class.java)
        TestApp.settle { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Data jadwal perlu diperbarui, silakan buka Usholli untuk melakukan sinkronisasi jadwal", ShadowToast.getTextOfLatestToast())
        assertEquals(0, alarms.scheduledAlarms.size)
    }
}
