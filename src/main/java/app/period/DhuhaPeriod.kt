/*
 * Dhuha is an optional period that never sounds the adzan, defaulting to no notification with zero
 * prenotification distance.
 */
package app.period

import com.velmerex.usholli.R
import preferences.AppSettings

object DhuhaPeriod : PrayerPeriod() {
    override val id                 = "dhuha"
    override val name               = "Dhuha"
    override val skyColor           = R.color.dhuhaSky
    override val skyDarkColor       = R.color.dhuhaSkyDark
    override val sunMoonColor       = R.color.dhuhaSun
    override val obligation         = false
    override val defaultNotifType   = "nothing"
    override val defaultPrenotifDistant = 0L
    override val canAdzan = false
    /**
     * Read from AppSettings on each access rather than stored, so it follows the current
     * preference.
     */
    override val shown: Boolean
        get() = AppSettings.dhuhaShown
    override fun getSunMoonPosition(pos: SkyConfig) = pos.skyWidth * 0.75f to pos.skyHeight * 0.5f
}
