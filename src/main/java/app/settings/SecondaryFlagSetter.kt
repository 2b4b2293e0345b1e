package app.settings

import android.view.View
import app.core.AnalyticsLogger
import app.prefs.AppSettings
import app.schedule.ScheduleRefresher

internal object SecondaryFlagSetter : (View, Boolean) -> Unit {
    /**
     * Same order as the other period toggles: store the flag, reset scheduleKey, then refresh.
     */
    override fun invoke(view: View, checked: Boolean) {
        AppSettings.riseEnabled = checked
        AppSettings.scheduleKey = ""
        ScheduleRefresher.refresh()
        AnalyticsLogger.logThirdPeriodShown(checked)
    }
}
