package app.settings

import android.view.View
import app.core.AnalyticsLogger
import app.prefs.AppSettings
import app.schedule.ScheduleRefresher

internal object TimeFlagSetter : (View, Boolean) -> Unit {
    /**
     * The flag is saved and scheduleKey reset before refresh, so the refresh runs with both
     * updated.
     */
    override fun invoke(view: View, checked: Boolean) {
        AppSettings.imsakEnabled = checked
        AppSettings.scheduleKey = ""
        ScheduleRefresher.refresh()
        AnalyticsLogger.logSecondPeriodShown(checked)
    }
}
