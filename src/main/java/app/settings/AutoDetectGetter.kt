/*
 * Reads the stored auto-detect-location flag each time it is invoked.
 */
package app.settings

import preferences.AppSettings

internal object AutoDetectGetter : () -> Boolean {
    override fun invoke(): Boolean = AppSettings.autoDetectLocation
}
