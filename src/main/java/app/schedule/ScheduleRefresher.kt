/*
 * For each of the two widget provider classes, gets the ids of its placed widgets from
 * AppWidgetManager and sends that provider an explicit ACTION_APPWIDGET_UPDATE broadcast carrying
 * them. A provider with no placed widgets still gets the broadcast, with no ids.
 */
package app.schedule

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import app.core.context
import com.velmerex.usholli.widget.HorizontalWidgetProvider
import com.velmerex.usholli.widget.VerticalWidgetProvider

/**
 * Redraws the home-screen widgets.
 */
object ScheduleRefresher {
    fun refresh() {
        listOf(VerticalWidgetProvider::class.java, HorizontalWidgetProvider::class.java).forEach { provider ->
            val ids = AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, provider))
            context.sendBroadcast(
                Intent(context, provider)
                    .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
            )
        }
    }
}
