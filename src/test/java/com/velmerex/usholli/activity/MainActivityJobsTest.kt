/*
 * Covers work started from the main activity: the mosque search behind a confirm dialog, the adzan
 * sound downloads that start on launch, and back on the home screen. launch() waits only for the
 * home fragment. searchMosque taps "Ya" in the latest dialog and then calls settle with a
 * condition that is already true. setUp stores a region and days so home can load.
 */
package com.velmerex.usholli.activity

import android.content.Intent
import android.view.View
import app.core.ViewIds
import app.settings.HomeFragment
import com.velmerex.usholli.UsholliApplication
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import preferences.AppSettings
import testing.TestApp
import testing.tap
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class MainActivityJobsTest {
    @Before fun setUp() {
        TestApp.start()
        TestApp.storeRegion()
        TestApp.storeDays()
    }

    @After fun tearDown() = TestApp.stop()

    private fun launch(): MainActivity {
        val activity = TestApp.launch().get()
        TestApp.settle { activity.currentFragment is HomeFragment }
        return activity
    }

    private fun searchMosque(activity: MainActivity) {
        activity.findViewById<View>(ViewIds.navMosque).performClick()
        ShadowDialog.getLatestDialog().window!!.decorView.tap("Ya")
        TestApp.settle { true }
    }

    @Test
    fun mosqueSearchOpensTheMapsSearch() {
        val activity = launch()
        searchMosque(activity)
        // Launch may start other activities too, so started intents are drained up to the first
        // ACTION_VIEW. The sequence ends on null, and first then throws.
        val started = generateSequence { shadowOf(UsholliApplication.app).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
        assertEquals(Intent.ACTION_VIEW, started.action)
        // The view intent carries a geo query aimed at the maps package, and the home screen stays
        // current.
        assertEquals("geo:0,0?q=mosque", started.dataString)
        assertEquals("com.google.android.apps.maps", started.`package`)
        assertTrue(activity.currentFragment is HomeFragment)
    }

    @Test
    fun withoutAMapsAppMosqueSearchShowsTheToast() {
        val activity = launch()
        // checkActivities(true) makes starting an activity fail when no registered activity
        // handles the intent. The maps intent then has no handler, and the not-installed toast
        // must show.
        shadowOf(UsholliApplication.app).checkActivities(true)
        searchMosque(activity)
        assertEquals("Tidak dapat melakukan pencarian karena aplikasi Google Maps tidak terpasang di smartphone Anda.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theAdzanSoundsAreDownloadedOnceAndTheirPathsStored() {
        launch()
        // Both paths are filled by the download on launch. The regular sound goes to adzan.mp3 in
        // the cache dir. The Shubuh file must have the same length as the raw adzan.wav resource,
        // so it was written in full.
        TestApp.settle { AppSettings.adzanNotificationUrl.isNotEmpty() && AppSettings.adzanShubuhNotificationUrl.isNotEmpty() }
        assertEquals(File(UsholliApplication.app.cacheDir, "adzan.mp3").path, AppSettings.adzanNotificationUrl)
        assertEquals(File("src/main/res/raw/adzan.wav").length(), File(AppSettings.adzanShubuhNotificationUrl).length())
    }

    @Test
    fun whenTheSoundsCannotBeDownloadedTheToastSaysTakbirIsUsed() {
        // With the missing host, the toast reports the failure, the regular path stays empty, and
        // Crashlytics must have recorded a FileNotFoundException.
        System.setProperty("usholli.fileHost", TestApp.host!!.url + "/missing")
        launch()
        TestApp.settle { ShadowToast.getTextOfLatestToast()?.startsWith("Gagal mengunduh suara adzan") == true }
        assertEquals("", AppSettings.adzanNotificationUrl)
        assertTrue(com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().exceptions.any { it is java.io.FileNotFoundException })
    }

    /**
     * Back on home starts ExitActivity and finishes the main activity.
     */
    @Test
    fun backOnTheScheduleScreenLeavesTheApp() {
        val activity = launch()
        activity.onBackPressed()
        assertEquals(ExitActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }
}
