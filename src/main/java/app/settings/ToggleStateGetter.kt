package app.settings

import app.prefs.AppSettings

/**
 * Reads whether the sunrise period is enabled.
 */
internal object ToggleStateGetter : () -> Boolean {
    override fun invoke(): Boolean = AppSettings.riseEnabled
}
