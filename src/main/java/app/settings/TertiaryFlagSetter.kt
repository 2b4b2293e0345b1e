package app.settings

import android.view.View
import app.core.AnalyticsLogger
import preferences.AppSettings
import app.schedule.ScheduleRefresher

internal object TertiaryFlagSetter : (View, Boolean) -> Unit {
    /**
     * Same order as the other period toggles: store the flag, reset lastNotificationHash, then refresh.
     */
    override fun invoke(view: View, checked: Boolean) {
        AppSettings.dhuhaShown = checked
        AppSettings.lastNotificationHash = ""
        ScheduleRefresher.refresh()
        AnalyticsLogger.logDhuhaShown(checked)
    }
}
