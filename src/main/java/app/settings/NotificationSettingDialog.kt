/*
 * A dialog fragment that edits the notification settings of one period, passed in as periodTime,
 * through a RecyclerView list driven by FastAdapter. onViewCreated wires up the list and toolbar,
 * then setupItems builds the rows: a header whose action shows a test notification, a spinner for
 * the notification type, and a spinner for the reminder lead time. Each change writes into
 * periodTime.setting, sets result code -1 and updates the database in a background task,
 * rescheduling alarms only when isCurrent is true. Choosing a ringtone opens a second picker that
 * previews sounds through currentRingtone.
 */
package app.settings

import app.items.SeparatorItem
import app.items.SpinnerItem
import android.content.DialogInterface
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.net.toUri
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.period.PeriodTime
import com.velmerex.usholli.R
import preferences.AppSettings
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.GenericItem
import com.mikepenz.fastadapter.adapters.ItemAdapter
import app.core.AnalyticsLogger
import app.core.getColor
import app.core.runInDatabaseBackground
import app.menu.AlarmScheduler
import app.menu.LabeledItem

class NotificationSettingDialog: BaseDialogFragment() {

    private val itemAdapter = ItemAdapter<GenericItem>()
    /**
     * Read from the "periodTime" argument on first use; arguments!! throws if the fragment was
     * created without arguments.
     */
    val periodTime by lazy { arguments!!.getSerializable("periodTime") as PeriodTime }
    val isCurrent by lazy { arguments!!.getBoolean("current") }
    /**
     * Holds the sound now previewing in the ringtone picker, so the next pick or closing the
     * picker can stop it.
     */
    var currentRingtone: Ringtone? = null
    /**
     * Loaded on first access by the type spinner or the picker; it needs a context, so it is only
     * touched after the view exists.
     */
    val ringtones by lazy { loadRingtones() }

    val adapter by lazy { FastAdapter.with(itemAdapter) }

    init {
        setLayoutRes(R.layout.fragment_toolbar)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = adapter
        // Turns off item animations for the full rebinds triggered by notifyAdapterDataSetChanged.
        recyclerView.itemAnimator = null

        setupItems()

        toolbar.title = "Preferensi ${periodTime.period.name}"
        toolbar.setBackgroundColor(getColor(periodTime.period.skyColor))
        toolbar.inflateMenu(R.menu.toolbar_dialog)
        toolbar.setOnMenuItemClickListener { item ->
            if (item.itemId == R.id.menu_close) dismiss()
            true
        }
    }

    /**
     * A null extra clears notifUrl. For example, switching from a ringtone to "vibrate" drops the
     * stored ringtone URI. The adapter is notified right away, so the spinners rebind from the
     * in-memory setting before the database write finishes.
     */
    fun saveSetting(type: String, extra: String? = null) {
        periodTime.setting.notifType = type
        periodTime.setting.notifUrl = extra
        // Same as in the reminder listener below: result code -1 (RESULT_OK) is set whenever a setting is
        // saved.
        setResultCode(-1)
        runInDatabaseBackground("change_notification") {
            AppSettings.getDatabase().settingDao().update(periodTime.setting)
            if (isCurrent)
                AlarmScheduler.resetAlarms(context)
        }
        adapter.notifyAdapterDataSetChanged()
    }

    /**
     * Also cancels any test notification shown from the header row.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        AlarmScheduler.cancelAllNotifications()
    }

    /**
     * Walks RingtoneManager's notification-sound cursor and pairs each title with the URI at that
     * cursor position. The picker's indices refer to this list order.
     */
    fun loadRingtones(): List<Pair<String, Uri>> {
        val ringtones = mutableListOf<Pair<String, Uri>>()
        val manager = RingtoneManager(context)
        manager.setType(RingtoneManager.TYPE_NOTIFICATION)
        val cursor = manager.cursor
        while (cursor.moveToNext())
            ringtones.add(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX) to
                    manager.getRingtoneUri(cursor.position))
        return ringtones
    }

    fun setupItems() {
        val items = mutableListOf<GenericItem>()
        items += SeparatorItem().also {
            it.label = "Notifikasi"
            // The "Simulasi" action label is offered only when a notification type other than
            // "nothing" is chosen; otherwise the supplier returns null.
            it.labelSupplier = {
                if (periodTime.setting.notifType != "nothing") {
                    "Simulasi"
                } else {
                    null
                }
            }
            it.textColor = getColor(periodTime.period.skyColor)
            // Builds the test notification from the current, possibly unsaved-to-disk, values in
            // periodTime.setting, keyed by the period id.
            it.clickListener = {
                AlarmScheduler.showNotification(context!!, LabeledItem(
                    "[Simulasi] Waktunya ${if (periodTime.period.canAdzan) "adzan " else ""}${periodTime.period.name}",
                    "Untuk wilayah ${AppSettings.province} dan sekitarnya",
                    periodTime.setting.notifType,
                    periodTime.setting.displayName,
                    periodTime.setting.notifUrl
                ), periodTime.period.id)
            }
        }
        items += SpinnerItem<String>().also {
            // The map is rebuilt on each call, so the ringtone label follows the latest notifUrl.
            // For example, a notifUrl ending in "?title=Chime" yields "Ringtone (Chime)". The
            // ringtone entry appears only if the device lists notification sounds, and
            // Takbir/Adzan only when canAdzan is true.
            it.data = {
                // The ringtone title is stored as a query parameter of the saved ringtone URI
                val extra = periodTime.setting.notifUrl?.toUri()
                val ringtoneTitle = extra?.getQueryParameter("title")
                mapOf("Tidak Ada" to "nothing", "Sunyi" to "silent", "Getar" to "vibrate",
                    "Bawaan Sistem" to "default",
                    *if (ringtones.isNotEmpty()) arrayOf("Ringtone${if (ringtoneTitle == null) "" else " ($ringtoneTitle)"}" to "ringtone") else emptyArray(),
                    *if (periodTime.period.canAdzan) arrayOf("Takbir" to "takbir", "Adzan" to "adzan") else emptyArray()
                )
            }
            it.selectedData = { periodTime.setting.notifType }
            it.selectListener = selected@{selected: String ->
                if (selected == periodTime.setting.notifType)
                    return@selected
                if (selected == "ringtone") {
                    // The picker starts with index 0 checked, so pressing "Pilih" without tapping
                    // saves the first ringtone.
                    AlertDialog.Builder(context!!).setTitle("Pilih Nada")
                        .setSingleChoiceItems(ringtones.map { it.first }.toTypedArray(), 0) { _, clicked ->
                            val ringtone = ringtones[clicked]
                            // Stops the previous preview before starting the new one, so only one
                            // sound plays at a time.
                            if (currentRingtone?.isPlaying == true) {
                                currentRingtone?.stop()
                            }
                            val newRingtone = RingtoneManager.getRingtone(context,
                                ringtone.second)
                            newRingtone.play()
                            currentRingtone = newRingtone
                        }
                        .setPositiveButton("Pilih") { dialog, _->
                            val dialog2 = dialog as AlertDialog
                            // The saved extra is the ringtone URI with its title appended as an
                            // encoded "title" query parameter, which the spinner label reads back;
                            // the checked position is read here because the choice listener only
                            // previews.
                            val selectedRingtone = ringtones[dialog2.listView.checkedItemPosition]
                            saveSetting(type = "ringtone",
                                extra = selectedRingtone.second.buildUpon().appendQueryParameter("title", selectedRingtone.first).build().toString())
                        }
                        .setNegativeButton("Batal") { _, _ ->
                            adapter.notifyAdapterDataSetChanged()
                        }
                        // Back or a tap outside saves nothing either, so the spinner shows the
                        // stored type again.
                        .setOnCancelListener { adapter.notifyAdapterDataSetChanged() }
                        // However the picker closes, the preview stops.
                        .setOnDismissListener { currentRingtone?.stop() }
                        .create()
                        .show()
                } else {
                    saveSetting(selected)
                }
                // Logged as soon as the type is selected, before the ringtone picker's outcome is
                // known.
                AnalyticsLogger.logNotifTypeChange(periodTime.period.id, selected)
            }
        }
        items += SeparatorItem("Pengingat sebelumnya")
        items += SpinnerItem<Long>().also {
            // The reminder spinner reads its labels and millisecond values from ReminderOptions.
            it.data = ReminderOptions
            it.selectedData = { periodTime.setting.prenotifDistant }
            it.selectListener = selectListener@{
                // Same early return as the type spinner; an unchanged lead time causes no write.
                if (it == periodTime.setting.prenotifDistant)
                    return@selectListener
                periodTime.setting.prenotifDistant = it
                // Unlike saveSetting, this path does not notify the adapter after changing the
                // value.
                setResultCode(-1)
                runInDatabaseBackground("change_reminder") {
                    AppSettings.getDatabase().settingDao().update(periodTime.setting)
                    if (isCurrent)
                        AlarmScheduler.resetAlarms(context)
                }
                AnalyticsLogger.logPrenotifDistantChange(periodTime.period.id, it)
            }
        }
        items += SeparatorItem()
        // Replaces the whole list each time setupItems runs.
        itemAdapter.set(items)
    }

    // Reminder lead times in milliseconds
    private object ReminderOptions: () -> Map<String, Long> {
        /**
         * Values are minutes × 60,000. For example, 5 minutes gives 300000L, and 0L means no
         * reminder.
         */
        override fun invoke(): Map<String, Long> {
            return mapOf(
                "Tanpa Pengingat" to 0L,
                "5 menit" to 300000L,
                "10 menit" to 600000L,
                "15 menit" to 900000L,
                "20 menit" to 1200000L,
                "25 menit" to 1500000L,
                "30 menit" to 1800000L
            )
        }
    }

}
