package app.settings

import app.prefs.AppSettings

/**
 * Reads whether the imsak period is enabled.
 */
internal object ScheduleFlagGetter : () -> Boolean {
    override fun invoke(): Boolean = AppSettings.imsakEnabled
}
