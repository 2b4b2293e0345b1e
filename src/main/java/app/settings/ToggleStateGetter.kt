/*
 * Reads the stored riseShown flag each time it is invoked.
 */
package app.settings

import preferences.AppSettings

internal object ToggleStateGetter : () -> Boolean {
    override fun invoke(): Boolean = AppSettings.riseShown
}
