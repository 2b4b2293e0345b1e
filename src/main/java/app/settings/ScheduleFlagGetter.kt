/*
 * Reads the stored imsakShown flag each time it is invoked.
 */
package app.settings

import preferences.AppSettings

internal object ScheduleFlagGetter : () -> Boolean {
    override fun invoke(): Boolean = AppSettings.imsakShown
}
