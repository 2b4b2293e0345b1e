package app.settings

import app.prefs.AppSettings

/**
 * Reads whether the dhuha period is enabled.
 */
internal object ToggleStateGetterG : () -> Boolean {
    override fun invoke(): Boolean = AppSettings.dhuhaEnabled
}
