/*
 * Reads the stored dhuhaShown flag each time it is invoked.
 */
package app.settings

import preferences.AppSettings

internal object ToggleStateGetterG : () -> Boolean {
    override fun invoke(): Boolean = AppSettings.dhuhaShown
}
