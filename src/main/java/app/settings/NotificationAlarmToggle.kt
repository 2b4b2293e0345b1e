/*
 * Stores the alarm mode choice first, then reschedules alarms from the view's context and logs the
 * change as coming from settings.
 */
package app.settings

import android.view.View
import app.core.AnalyticsLogger
import app.menu.AlarmScheduler
import preferences.AppSettings

internal object NotificationAlarmToggle : (View, Boolean) -> Unit {
    override fun invoke(view: View, checked: Boolean) {
        AppSettings.alarmMode = checked
        AlarmScheduler.resetAlarms(view.context)
        AnalyticsLogger.logAlarmModeChange(checked, "settings")
    }
}
