/*
 * Drives the region picker dialog under Robolectric. Each test starts the test app and launches
 * the main activity. The picker helper then waits until the fragment tagged "location" lists "Jawa
 * Barat". From there a test taps rows, types queries or feeds location fixes, and checks what
 * AppSettings stored. Every test relies on the picker opening by itself on launch, because setUp
 * stores no region. Tests that change the file host or grant the location permission do so before
 * launching.
 */
package app.settings

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import app.core.ViewIds
import app.location.RemoteData
import com.velmerex.usholli.UsholliApplication
import com.velmerex.usholli.activity.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import preferences.AppSettings
import testing.GeocoderThreads
import testing.TestApp
import testing.tap
import testing.texts

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class LocationPickerTest {
    /**
     * Starts the test app with its clock at 10:00. Every test is paired with TestApp.stop in
     * tearDown.
     */
    @Before fun setUp() = TestApp.start(hour = 10, minute = 0)
    @After fun tearDown() = TestApp.stop()

    /**
     * Keeps only the activity, not its controller, so tests in this class never pause or recreate
     * it.
     */
    private fun launch(): MainActivity = TestApp.launch().get()

    /**
     * Waits until the picker is attached and its view lists "Jawa Barat", which shows the province
     * page has loaded. The unchecked cast on return throws if the fragment is gone by then.
     */
    private fun picker(activity: MainActivity): LocationPagerFragment {
        TestApp.settle { (activity.supportFragmentManager.findFragmentByTag("location") as? LocationPagerFragment)?.view?.texts()?.contains("Jawa Barat") == true }
        return activity.supportFragmentManager.findFragmentByTag("location") as LocationPagerFragment
    }

    @Test
    fun aFirstLaunchPicksProvinceThenCityAndShowsTheSchedule() {
        val activity = launch()
        val picker = picker(activity)

        // Tapping a province moves the pager to its cities. Kota Bandung appearing shows the city
        // page is filled.
        picker.requireView().tap("Jawa Barat")
        TestApp.settle { picker.requireView().texts().contains("Kota Bandung") }
        // A true result means the picker took the back press itself to return to the province
        // list, instead of closing the dialog.
        assertTrue(picker.consumeBackPress())
        TestApp.settle { picker.requireView().texts().contains("Jawa Timur") }
        // Reopening the same province must list its cities again, checked here through Kota Bogor.
        picker.requireView().tap("Jawa Barat")
        TestApp.settle { picker.requireView().texts().contains("Kota Bogor") }
        picker.requireView().tap("Kota Bandung")

        // A pick closes the picker, and the home schedule counts as shown once it lists Maghrib. A
        // manual pick stores the region with auto-detect off.
        TestApp.settle { (activity.currentFragment as? HomeFragment)?.view?.texts()?.contains("Maghrib") == true }
        assertEquals(3, AppSettings.regionId)
        assertEquals("Jawa Barat", AppSettings.province)
        assertEquals("Kota Bandung", AppSettings.city)
        assertEquals(false, AppSettings.autoDetectLocation)
        // Either state is accepted because the dismissal may still be under way when this runs.
        assertTrue(picker.isRemoving || picker.dialog?.isShowing != true)
    }

    /**
     * With no region stored the picker cannot be skipped, so dismissing it without a pick must end
     * with the activity finishing.
     */
    @Test
    fun closingThePickerWithoutAPickClosesTheApp() {
        val activity = launch()
        picker(activity).dismiss()
        TestApp.settle { activity.isFinishing }
    }

    /**
     * Only whole names match, in any case. "KOTA bandung" gives one row and "jawa barat" gives all
     * three of its cities in that order. The partial "Bandun" gives none.
     */
    @Test
    fun searchMatchesAWholeCityOrProvinceInAnyCase() {
        val picker = picker(launch())
        val search = picker.requireView().findViewById<SearchView>(ViewIds.svSearch)
        val results = picker.requireView().findViewById<RecyclerView>(ViewIds.rvCities)

        search.setQuery("KOTA bandung", false)
        TestApp.settle { results.texts() == listOf("Jawa Barat - Kota Bandung") }
        search.setQuery("jawa barat", false)
        TestApp.settle { results.texts() == listOf("Jawa Barat - Kab. Cirebon", "Jawa Barat - Kota Bandung", "Jawa Barat - Kota Bogor") }
        search.setQuery("Bandun", false)
        TestApp.settle { results.texts().isEmpty() }
        // A blank query counts as no search: the result list is hidden and the region pager comes
        // back.
        search.setQuery("  ", false)
        TestApp.settle { results.visibility == View.GONE && picker.requireView().findViewById<View>(ViewIds.vpRegion).visibility == View.VISIBLE }
    }

    @Test
    fun aFailedDownloadShowsTheToastAndKeepsTheOldRegion() {
        // The missing host is set before launch. The search still lists Kota Malang, so only the
        // region download after the tap fails.
        System.setProperty("usholli.fileHost", TestApp.host!!.url + "/missing")
        val picker = picker(launch())

        picker.requireView().findViewById<SearchView>(ViewIds.svSearch).setQuery("Kota Malang", false)
        TestApp.settle { picker.requireView().texts().contains("Jawa Timur - Kota Malang") }
        picker.requireView().tap("Jawa Timur - Kota Malang")

        // After the failure toast, regionId stays 0 and the dialog stays open for another pick.
        TestApp.settle { ShadowToast.getTextOfLatestToast() == "Gagal mengambil data, pastikan koneksi internet Anda tersedia" }
        assertEquals(0, AppSettings.regionId)
        assertTrue(picker.dialog!!.isShowing)
    }

    /**
     * With fine location granted, the auto-detect row is visible. A click before any fix only
     * shows the wait toast.
     */
    @Test
    @Config(shadows = [GeocoderThreads::class])
    fun autoDetectOffersTheNearestRegionAndPicksItWithAutoDetectOn() {
        shadowOf(UsholliApplication.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = launch()
        val picker = picker(activity)
        val row = picker.requireView().findViewById<View>(ViewIds.llAutoDetect)
        assertEquals(View.VISIBLE, row.visibility)
        row.performClick()
        assertEquals("Mohon tunggu hingga lokasi anda terdeteksi", ShadowToast.getTextOfLatestToast())

        // A fix in Malang from the network provider.
        val manager = UsholliApplication.app.getSystemService(LocationManager::class.java)
        shadowOf(manager).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply { latitude = -7.98; longitude = 112.63; accuracy = 50f })
        // GeocoderThreads keeps one entry per geocoder call, true when the call ran on the main
        // thread. So listOf(false) means exactly one lookup, made off it.
        TestApp.settle { picker.requireView().texts().contains("Kota Malang") }
        // The fix came on the main looper; the region's name was looked up off it.
        assertEquals(listOf(false), GeocoderThreads.onMainThread)
        // The second click picks the offered region. It is stored as 9 with auto-detect on, the
        // same id the settings test gets for Kota Malang.
        row.performClick()

        TestApp.settle { AppSettings.autoDetectLocation }
        assertEquals(9, AppSettings.regionId)
    }

    /**
     * With gpsOnly, a 500 m network fix is stored as lastLocation but never reaches the callback.
     * The later 20 m GPS fix is the only one heard, so the list ends as [20].
     */
    @Test
    fun aGpsOnlyRequestWaitsForAFixWithin100Metres() {
        shadowOf(UsholliApplication.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = shadowOf(UsholliApplication.app.getSystemService(LocationManager::class.java))
        val heard = mutableListOf<Float>()
        RemoteData.requestLocation({ heard += it.accuracy }, gpsOnly = true)

        manager.simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply { latitude = -7.98; longitude = 112.63; accuracy = 500f })
        TestApp.settle { RemoteData.lastLocation != null }
        assertEquals(emptyList<Float>(), heard)
        manager.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = -7.98; longitude = 112.63; accuracy = 20f })
        TestApp.settle { heard == listOf(20f) }
    }
}
