package app.settings

import app.prefs.AppSettings

/**
 * Reads the stored alarm mode for the accuracy checkbox.
 */
internal object NotificationAlarmGetter : () -> Boolean {
    override fun invoke(): Boolean = AppSettings.alarmMode
}
