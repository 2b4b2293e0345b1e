/*
 * Reads the stored alarm mode flag each time it is invoked.
 */
package app.settings

import preferences.AppSettings

internal object NotificationAlarmGetter : () -> Boolean {
    override fun invoke(): Boolean = AppSettings.alarmMode
}
