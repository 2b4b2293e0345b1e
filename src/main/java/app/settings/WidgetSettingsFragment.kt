/*
 * Full-screen dialog that lists widget settings as spinner rows in a RecyclerView. The rows are a
 * Boolean for widgetHijriShown, a theme string and a transparency level. Each row reads its
 * current value from AppSettings; on selection it writes the new value back and logs it through
 * AnalyticsLogger. On dismiss, the base class delivers its result first; then
 * ScheduleRefresher.refresh is called and the hosting activity is finished.
 */
package app.settings

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velmerex.usholli.R
import app.core.AnalyticsLogger
import app.core.ViewIds
import app.core.getColor
import app.items.SeparatorItem
import app.items.SpinnerItem
import app.schedule.ScheduleRefresher
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.GenericItem
import com.mikepenz.fastadapter.adapters.ItemAdapter
import preferences.AppSettings

class WidgetSettingsFragment : BaseDialogFragment() {

    val viewCache4 = mutableMapOf<Int, View>()
    /**
     * Set by WidgetActivity, the widget's gear, whose whole screen this dialog is.
     */
    private var widgetMode = false
    /**
     * Backing list for the RecyclerView, which setupSettingsItems fills.
     */
    private val items = ItemAdapter<GenericItem>()

    init {
        setLayoutRes(R.layout.fragment_toolbar)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (findCachedView(ViewIds.recyclerView) as RecyclerView).apply {
            layoutManager = LinearLayoutManager(this@WidgetSettingsFragment.context, LinearLayoutManager.VERTICAL, false)
            adapter = this@WidgetSettingsFragment.getAdapter()
            itemAnimator = null
        }

        // Runs after the adapter is attached, so the rows are set on the list the adapter already
        // wraps.
        setupSettingsItems()

        (findCachedView(ViewIds.toolbar) as Toolbar).apply {
            title = "Pengaturan Widget"
            setBackgroundColor(getColor(R.color.colorPrimaryDark))
            inflateMenu(R.menu.toolbar_dialog)
            setOnMenuItemClickListener { item ->
                if (item.itemId == R.id.menu_close) {
                    this@WidgetSettingsFragment.dismiss()
                }
                true
            }
        }
    }

    fun setWidgetMode(widgetMode: Boolean) {
        this.widgetMode = widgetMode
    }

    override fun clearViewCache() {
        viewCache4.clear()
    }

    /**
     * A miss returns null without caching, because getOrPut is inline and return null exits this
     * function.
     */
    fun findCachedView(id: Int): View? = viewCache4.getOrPut(id) {
        getView()?.findViewById(id) ?: return null
    }

    /**
     * Each call wraps the same items in a new FastAdapter, so two calls give two adapters over one
     * list.
     */
    fun getAdapter(): FastAdapter<GenericItem> {
        return FastAdapter.with(items)
    }

    fun setupSettingsItems() {
        val settingsItems: List<GenericItem> = listOf(
            SeparatorItem("Tanggal Hari Ini"),
            SpinnerItem<Boolean>().also { item ->
                item.data = { mapOf("Tampilkan" to true, "Sembuyikan" to false) }
                item.selectedData = { AppSettings.widgetHijriShown }
                item.selectListener = {
                    AppSettings.widgetHijriShown = it
                    AnalyticsLogger.logWidgetDate(it)
                }
            },
            SeparatorItem("Tema"),
            SpinnerItem<String>().also { item ->
                item.data = { mapOf("Terang" to "light", "Gelap" to "dark") }
                item.selectedData = { AppSettings.widgetTheme }
                item.selectListener = {
                    AppSettings.widgetTheme = it
                    AnalyticsLogger.logWidgetThemeChange(it)
                }
            },
            SeparatorItem("Transparansi"),
            SpinnerItem<Int>().also { item ->
                item.data = {
                    mapOf(
                        "Tanpa Transparansi" to 0,
                        "10%" to 10,
                        "20%" to 20,
                        "30%" to 30,
                        "40%" to 40,
                        "50%" to 50
                    )
                }
                item.selectedData = { AppSettings.widgetTransparency }
                item.selectListener = {
                    AppSettings.widgetTransparency = it
                    AnalyticsLogger.logWidgetTransparencyChange(it)
                }
            },
            SeparatorItem()
        )
        // Replaces any previous list, so calling this again does not duplicate rows.
        items.set(settingsItems)
    }

    override fun onDismiss(dialog: DialogInterface) {
        // super runs first, so the base result delivery happens before the activity is finished.
        super.onDismiss(dialog)
        ScheduleRefresher.refresh()
        // Dismissal closes the whole hosting activity, not only this dialog.
        activity?.finish()
    }
}
