/*
 * Builds the settings screen as a vertical list in which each row reads its current value through
 * a supplier and writes changes through a listener. onViewCreated sets up the RecyclerView and
 * then fills settingItems through buildSettingItems; the lazily created FastAdapter wraps that
 * item adapter. Listeners write to AppSettings and then call notifyAdapterDataSetChanged so that
 * every row re-reads its supplier. The location picker is opened with this fragment as its target,
 * and its successful result, matched in onActivityResult, triggers the same refresh.
 */
package app.settings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.core.AnalyticsLogger
import app.core.ViewIds
import app.core.hasLocationPermission
import app.core.isNotificationSectionEnabled
import app.core.openPlayStore
import app.core.showFaqDialog
import app.core.showShortToast
import app.items.ButtonItem
import app.items.CheckItem
import app.items.MenuItem
import app.items.SeparatorItem
import app.menu.AlarmScheduler
import app.period.DhuhaPeriod
import app.period.ImsakPeriod
import app.period.RisePeriod
import preferences.AppSettings
import app.location.RemoteData
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.GenericItem
import com.mikepenz.fastadapter.adapters.ItemAdapter
import com.velmerex.usholli.R

class SettingsFragment : BaseLayoutFragment() {

    /**
     * Runs at construction, so the layout id is set before any view is created.
     */
    init {
        setLayoutId(R.layout.fragment_setting)
    }

    /**
     * Holds every row of the screen; buildSettingItems replaces its whole content on each call.
     */
    private val settingItems = ItemAdapter<GenericItem>()

    /**
     * Created on first access around settingItems; the RecyclerView and all listeners share this
     * one instance.
     */
    val adapter: FastAdapter<GenericItem> by lazy { FastAdapter.with(settingItems) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(ViewIds.recyclerView).apply {
            layoutManager = LinearLayoutManager(this@SettingsFragment.context, LinearLayoutManager.VERTICAL, false)
            addItemDecoration(DividerItemDecoration(this@SettingsFragment.context, LinearLayoutManager.VERTICAL))
            adapter = this@SettingsFragment.adapter
            // With no item animator, the frequent adapter.notifyAdapterDataSetChanged() refreshes redraw rows without change
            // animations.
            itemAnimator = null
        }
        // Rows are filled only after the adapter is attached to the list.
        buildSettingItems()
    }

    /**
     * Rows follow display order: location, optional notification section, extra schedule periods,
     * Hijri date correction, then app rows and a rate button.
     */
    fun buildSettingItems() {
        // labels and day offsets share the same indices
        val hijriLabels = arrayOf("-2 hari", "-1 hari", "Tidak Ada", "+1 hari", "+2 hari")
        // Day offsets from -2 to 2; index i pairs with hijriLabels[i], so index 1 is -1 with the
        // label "-1 hari".
        val hijriValues = arrayOf(-2, -1, 0, 1, 2)
        // listOfNotNull drops the nulls produced when the notification section is disabled, so
        // that section's header and toggle appear or vanish together.
        settingItems.set(
            listOfNotNull(
                SeparatorItem("Lokasi"),
                MenuItem().apply {
                    title = "Kota"
                    valueSupplier = CityNameGetter
                    // Passes the current status bar color to the location picker and sets this
                    // fragment as its target, so the picker's result comes back through
                    // onActivityResult.
                    clickListener = {
                        val color = activity?.window?.statusBarColor
                        LocationPagerFragment().apply {
                            arguments = Bundle().apply {
                                // The key is left out entirely when there is no activity or window
                                // to read the color from.
                                color?.let { putInt("color", it) }
                            }
                        }.also {
                            it.setTargetFragment(this@SettingsFragment, REQUEST_LOCATION_SELECT)
                        }.showSafely(activity?.supportFragmentManager, "location")
                        AnalyticsLogger.logLocationPickerOpened("settings")
                    }
                    iconSupplier = GpsIconGetter
                },
                CheckItem().apply {
                    label = "Deteksi Otomatis"
                    checked = AutoDetectGetter
                    // Callbacks that arrive while the list is computing layout are ignored, since
                    // RecyclerView does not allow adapter notifications during layout.
                    checkListener = { _, checked ->
                        if (!requireView().findViewById<RecyclerView>(ViewIds.recyclerView).isComputingLayout) {
                            if (checked) {
                                // Turning the option on stores it only when location permission is
                                // granted; alarms are reset and rows refreshed only if the sync
                                // callback reports an auto-detected location.
                                if (hasLocationPermission()) {
                                    AppSettings.autoDetectLocation = true
                                    RemoteData.syncScheduleWithLocation { _, autoDetected ->
                                        if (autoDetected) {
                                            AlarmScheduler.resetAlarms(context)
                                            adapter.notifyAdapterDataSetChanged()
                                        }
                                    }
                                } else {
                                    // Without permission nothing is stored; the refresh rebinds
                                    // the row from AutoDetectGetter, which still reads the old
                                    // value.
                                    showShortToast("Buka menu Pengaturan Aplikasi dan pastikan Usholli mendapatkan ijin untuk akses lokasi")
                                    adapter.notifyAdapterDataSetChanged()
                                }
                            } else {
                                AppSettings.autoDetectLocation = false
                                adapter.notifyAdapterDataSetChanged()
                            }
                            // Logged with the requested value even when permission was missing and
                            // nothing was stored.
                            AnalyticsLogger.logAutoDetectChange(checked)
                        }
                    }
                },
                if (isNotificationSectionEnabled()) SeparatorItem("Notifikasi") else null,
                if (isNotificationSectionEnabled()) CheckItem().apply {
                    label = "Tingkatkan Akurasi Notifikasi"
                    subLabel = "Icon alarm akan muncul di status bar Anda yang menandakan mode alarm telah aktif untuk meningkatkan akurasi notifikasi"
                    checked = NotificationAlarmGetter
                    checkListener = NotificationAlarmToggle
                } else null,
                SeparatorItem("Jadwal Lain"),
                CheckItem().apply {
                    // Each period toggle pairs a getter and a setter over the same AppSettings
                    // flag: imsakShown, riseShown and dhuhaShown.
                    label = ImsakPeriod.name
                    checked = ScheduleFlagGetter
                    checkListener = TimeFlagSetter
                },
                CheckItem().apply {
                    label = RisePeriod.name
                    checked = ToggleStateGetter
                    checkListener = SecondaryFlagSetter
                },
                CheckItem().apply {
                    label = DhuhaPeriod.name
                    checked = ToggleStateGetterG
                    checkListener = TertiaryFlagSetter
                },
                SeparatorItem("Tanggal Hijriyah"),
                MenuItem().apply {
                    title = "Koreksi Selisih"
                    // Maps the stored correction to its label through the shared index; for
                    // example, a stored 1 gives index 3, which is "+1 hari".
                    valueSupplier = {
                        hijriLabels[hijriValues.indexOf(
                            AppSettings.hijriCorrection
                        )]
                    }
                    // Opens a single-choice dialog with the current offset preselected, and only
                    // when a context exists. Choosing index 0 stores -2, refreshes the rows so
                    // this value text updates, closes the dialog and logs -2.
                    clickListener = {
                        context?.let { ctx ->
                            androidx.appcompat.app.AlertDialog.Builder(ctx)
                                .setSingleChoiceItems(
                                    hijriLabels,
                                    hijriValues.indexOf(AppSettings.hijriCorrection)
                                ) { d, which ->
                                    AppSettings.hijriCorrection = hijriValues[which]
                                    adapter.notifyAdapterDataSetChanged()
                                    d.dismiss()
                                    AnalyticsLogger.logHijriModified(hijriValues[which])
                                }
                                .create()
                                .show()
                        }
                    }
                },
                SeparatorItem("Aplikasi"),
                MenuItem().apply {
                    title = "Data Jadwal"
                    // A fixed text row with no click action.
                    valueSupplier = ScheduleSourceName
                },
                MenuItem().apply {
                    title = "Developer"
                    valueSupplier = DeveloperName
                    // Opens the developer's store page through an ACTION_VIEW intent, then logs
                    // the visit.
                    clickListener = {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID")))
                        AnalyticsLogger.logDeveloperPageOpened()
                    }
                },
                MenuItem().apply {
                    title = "Bantuan / Pertanyaan Umum"
                    valueSupplier = NullSubtitleGetter
                    clickListener = {
                        context?.let {
                            showFaqDialog(activity?.supportFragmentManager)
                            AnalyticsLogger.logFaqOpened("settings")
                        }
                    }
                },
                MenuItem().apply {
                    title = "Bagikan Usholli"
                    valueSupplier = NullSubtitleGetterShare
                    iconSupplier = ShareIconGetter
                    clickListener = {
                        startActivity(Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_SUBJECT, "Usholli | Jadwal Sholat Kemenag RI")
                            putExtra(Intent.EXTRA_TEXT, "Segera download Usholli, aplikasi jadwal sholat dengan data Kementerian Agama RI, dilengkapi dengan kompas arah kiblat, pencari masjid terdekat, dan widget homescreen (Gratis + Tanpa Iklan): https://play.google.com/store/apps/details?id=" + context?.packageName)
                        }.let { Intent.createChooser(it, "Bagikan dengan...") })
                        AnalyticsLogger.logShare()
                    }
                },
                ButtonItem {
                    // Opens the app's store page for rating, then logs that it was opened.
                    openPlayStore(this@SettingsFragment)
                    AnalyticsLogger.logRateOpened()
                }
            )
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result from the location picker refreshes the rows, so the city name
        // and GPS icon pick up the new choice; cancelled results leave the list unchanged.
        if (requestCode == REQUEST_LOCATION_SELECT && resultCode == Activity.RESULT_OK)
            adapter.notifyAdapterDataSetChanged()
    }

    companion object {
        /**
         * The request code given to setTargetFragment and matched in onActivityResult.
         */
        private const val REQUEST_LOCATION_SELECT = 944
    }
}
