package app.settings

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import adapter.FlexAdapter
import cards.CardItem
import com.velmerex.usholli.R
import app.core.AnalyticsLogger
import app.core.ViewIds
import core.getColor
import app.items.SeparatorItem
import app.items.SpinnerItem
import models.ItemSubject
import scheduling.ScheduleRefresher
import settings.AppSettings

class WidgetSettingsFragment : BaseDialogFragment() {

    val viewCache4 = mutableMapOf<Int, View>()
    /**
     * Backs the adapter; setupSettingsItems fills it after the list is attached.
     */
    private val items = ItemSubject<CardItem<*>>()

    init {
        setLayoutRes(R.layout.fragment_toolbar)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (findCachedView(ViewIds.recyclerView) as RecyclerView).apply {
            layoutManager = LinearLayoutManager(this@WidgetSettingsFragment.context, LinearLayoutManager.VERTICAL, false)
            adapter = this@WidgetSettingsFragment.getAdapter()
            // No animator, so rows do not animate when they change.
            itemAnimator = null
        }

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

    override fun clearViewCache() {
        viewCache4.clear()
    }

    fun findCachedView(id: Int): View? = viewCache4.getOrPut(id) {
        getView()?.findViewById(id) ?: return null
    }

    fun getAdapter(): FlexAdapter<CardItem<*>> {
        return FlexAdapter.wrap(items)
    }

    fun setupSettingsItems() {
        val settingsItems: List<CardItem<*>> = listOf(
            SeparatorItem("Tanggal Hari Ini"),
            SpinnerItem<Boolean>().also { item ->
                item.setData { mapOf("Tampilkan" to true, "Sembuyikan" to false) }
                item.setSelectedData { AppSettings.widgetDateVisible }
                item.setSelectListener {
                    AppSettings.widgetDateVisible = it
                    AnalyticsLogger.onWidgetDateVisibilityChanged(it)
                }
            },
            SeparatorItem("Tema"),
            SpinnerItem<String>().also { item ->
                item.setData { mapOf("Terang" to "light", "Gelap" to "dark") }
                item.setSelectedData { AppSettings.widgetTheme }
                item.setSelectListener {
                    AppSettings.widgetTheme = it
                    AnalyticsLogger.onWidgetThemeChanged(it)
                }
            },
            SeparatorItem("Transparansi"),
            SpinnerItem<Int>().also { item ->
                item.setData {
                    mapOf(
                        "Tanpa Transparansi" to 0,
                        "10%" to 10,
                        "20%" to 20,
                        "30%" to 30,
                        "40%" to 40,
                        "50%" to 50
                    )
                }
                item.setSelectedData { AppSettings.widgetTransparency }
                item.setSelectListener {
                    AppSettings.widgetTransparency = it
                    AnalyticsLogger.onWidgetTransparencyChanged(it)
                }
            },
            SeparatorItem()
        )
        items.setItems(settingsItems)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Refresh runs after the base dismissal has sent the result; the host activity is then
        // closed because it exists only for this dialog.
        ScheduleRefresher.refresh()
        // Finishes the host activity, which appears to exist only to show this dialog.
        activity?.finish()
    }
}
