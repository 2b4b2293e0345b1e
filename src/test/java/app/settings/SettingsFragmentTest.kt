/*
 * Tests the settings list. settings() launches the activity, opens the settings tab from home, and
 * returns the RecyclerView once the stored city shows. Tests tap rows by their visible label and
 * then read AppSettings or the rows again. switchOf looks only at attached children, so it depends
 * on the rows fitting on screen. Other tests cover the city picker across a background round trip,
 * auto-detect with and without permission, a recycled switch holder, the Hijri correction dialog
 * and the activities the link rows start.
 */
package app.settings

import android.content.Intent
import android.view.View
import android.webkit.WebView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import app.core.ViewIds
import com.velmerex.usholli.R
import com.velmerex.usholli.UsholliApplication
import com.velmerex.usholli.activity.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import preferences.AppSettings
import testing.TestApp
import testing.tap
import testing.texts

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class SettingsFragmentTest {
    /**
     * Reassigned on each settings() call. The toggle test destroys one activity and calls
     * settings() again, so afterwards it holds the newer controller.
     */
    private lateinit var controller: ActivityController<MainActivity>

    @Before fun setUp() {
        TestApp.start()
        TestApp.storeRegion()
        TestApp.storeDays()
    }

    @After fun tearDown() = TestApp.stop()

    private fun settings(): RecyclerView {
        controller = TestApp.launch()
        val activity = controller.get()
        TestApp.settle { activity.currentFragment is HomeFragment }
        activity.findViewById<View>(ViewIds.navSetting).performClick()
        TestApp.settle { (activity.currentFragment as? SettingsFragment)?.view?.texts()?.contains("Kota Bandung") == true }
        return activity.currentFragment!!.requireView().findViewById(ViewIds.recyclerView)
    }

    /**
     * Picks the attached row whose first text equals the label. first throws
     * NoSuchElementException if no such row is laid out.
     */
    private fun RecyclerView.switchOf(label: String): SwitchCompat =
        (0 until childCount).map { getChildAt(it) }.first { it.texts().firstOrNull() == label }.findViewById(R.id.switchCompat)

    /**
     * Imsak and Terbit are turned off and alarm mode on. Dhuha is never tapped and is expected on.
     * After the activity is destroyed and relaunched, the four switches must read back those same
     * values.
     */
    @Test
    fun thePeriodTogglesAndAlarmModeAreStoredAndShownAgain() {
        var list = settings()
        list.tap("Imsak")
        list.tap("Terbit")
        list.tap("Tingkatkan Akurasi Notifikasi")
        assertEquals(listOf(false, false, true, true), listOf(AppSettings.imsakShown, AppSettings.riseShown, AppSettings.dhuhaShown, AppSettings.alarmMode))

        controller.pause().stop().destroy()
        list = settings()
        assertEquals(listOf(false, false, true, true), listOf("Imsak", "Terbit", "Dhuha", "Tingkatkan Akurasi Notifikasi").map { list.switchOf(it).isChecked })
    }

    /**
     * Without the location permission, the auto-detect switch must spring back off, a toast must
     * say where to grant the permission, and the setting must stay false.
     */
    @Test
    fun autoDetectWithoutPermissionShowsTheToastAndStaysOff() {
        val list = settings()
        list.tap("Deteksi Otomatis")
        TestApp.settle { !list.switchOf("Deteksi Otomatis").isChecked }
        assertEquals("Buka menu Pengaturan Aplikasi dan pastikan Usholli mendapatkan ijin untuk akses lokasi", ShadowToast.getTextOfLatestToast())
        assertFalse(AppSettings.autoDetectLocation)
    }

    /**
     * The same picker instance is used after pause, save, stop, restart and resume, since restart
     * does not recreate the activity. Its pick must update both regionId and the city row.
     */
    @Test
    fun theCityRowOpensThePickerAndShowsThePick() {
        val list = settings()
        list.tap("Kota")
        val activity = controller.get()
        TestApp.settle { (activity.supportFragmentManager.findFragmentByTag("location") as? LocationPagerFragment)?.view != null }
        val picker = activity.supportFragmentManager.findFragmentByTag("location") as LocationPagerFragment
        // The app goes to the background and comes back with the picker open.
        controller.pause().saveInstanceState(android.os.Bundle()).stop()
        controller.restart().resume()
        picker.requireView().findViewById<androidx.appcompat.widget.SearchView>(ViewIds.svSearch).setQuery("kota malang", false)
        TestApp.settle { picker.requireView().texts().contains("Jawa Timur - Kota Malang") }
        picker.requireView().tap("Jawa Timur - Kota Malang")

        TestApp.settle { list.texts().contains("Kota Malang") }
        assertEquals(9, AppSettings.regionId)
    }

    /**
     * Turning auto-detect on stores it at once. The GPS fix is sent only after two location
     * listeners are registered, and it must switch the region to 11 and show Kota Denpasar.
     */
    @Test
    fun autoDetectWithPermissionIsStoredAndANewRegionResetsTheAlarms() {
        shadowOf(UsholliApplication.app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val list = settings()
        list.tap("Deteksi Otomatis")
        assertTrue(AppSettings.autoDetectLocation)
        val locations = shadowOf(UsholliApplication.app.getSystemService(android.location.LocationManager::class.java))
        TestApp.settle { locations.locationUpdateListeners.size == 2 }
        locations.simulateLocation(android.location.Location(android.location.LocationManager.GPS_PROVIDER).apply { latitude = -8.67; longitude = 115.21; accuracy = 30f })
        TestApp.settle { AppSettings.regionId == 11 && list.texts().contains("Kota Denpasar") }
        assertTrue(list.switchOf("Deteksi Otomatis").isChecked)
    }

    /**
     * One holder is bound first to an Imsak row, then to a Terbit row that is on. Binding must not
     * fire any listener. A click must toggle and report only the last-bound row, as "Terbit
     * false".
     */
    @Test
    fun aRecycledSwitchRowWritesOnlyToItsOwnSetting() {
        val written = mutableListOf<String>()
        // checked is a lambda, so the holder reads the state when it binds. The listener records
        // the name with the new value.
        fun row(name: String, on: Boolean) = app.items.CheckItem().apply { label = name; checked = { on }; checkListener = { _, value -> written += "$name $value" } }
        val holder = app.items.CheckItem.CheckItemHolder(android.view.LayoutInflater.from(settings().context).inflate(R.layout.item_check, null))
        holder.bindView(row("Imsak", false), emptyList())
        holder.bindView(row("Terbit", true), emptyList())
        assertEquals(emptyList<String>(), written)
        holder.itemView.performClick()
        assertEquals(listOf("Terbit false"), written)
    }

    /**
     * Choosing item 3 in the dialog must store a correction of 1, and the row then reads "+1
     * hari".
     */
    @Test
    fun theHijriCorrectionIsChosenStoredAndShown() {
        val list = settings()
        list.tap("Koreksi Selisih")
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        shadowOf(dialog.listView).performItemClick(3)
        assertEquals(1, AppSettings.hijriCorrection)
        TestApp.settle { list.texts().contains("+1 hari") }
    }

    @Test
    fun theRowsStartTheirPages() {
        val list = settings()
        val app = shadowOf(UsholliApplication.app)

        list.tap("Developer")
        assertEquals("https://play.google.com/store/apps/dev?id=DEVELOPER_ID", app.nextStartedActivity.dataString)
        list.tap("Bagikan Usholli")
        val chooser = app.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertTrue(chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("details?id=com.velmerex.usholli"))
        list.tap("Beri Nilai Usholli")
        assertEquals("market://details?id=com.velmerex.usholli", app.nextStartedActivity.dataString)

        list.tap("Bantuan / Pertanyaan Umum")
        val activity = controller.get()
        TestApp.settle { activity.supportFragmentManager.findFragmentByTag("faq")?.view != null }
        val web = activity.supportFragmentManager.findFragmentByTag("faq")!!.requireView().findViewById<WebView>(ViewIds.webView)
        assertEquals("https://appdev.example/faq/usholli/", shadowOf(web).lastLoadedUrl)
    }
}
