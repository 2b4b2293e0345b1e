package app.settings

import android.view.View
import app.core.AnalyticsLogger
import preferences.AppSettings
import app.schedule.ScheduleRefresher

internal object TimeFlagSetter : (View, Boolean) -> Unit {
    /**
     * The flag is saved and lastNotificationHash reset before refresh, so the refresh runs with both
     * updated.
     */
    override fun invoke(view: View, checked: Boolean) {
        AppSettings.imsakShown = checked
        AppSettings.lastNotificationHash = ""
        ScheduleRefresher.refresh()
        AnalyticsLogger.logImsakShown(checked)
    }
}
