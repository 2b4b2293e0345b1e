/*
 * Returns the fixed schedule data source name shown in settings.
 */
package app.settings

internal object ScheduleSourceName : () -> String {
    override fun invoke(): String = "Kemenag RI"
}
