/*
 * Rise, shown as Terbit, is an optional non-adzan period defaulting to silent with zero
 * prenotification distance, visible per AppSettings.riseShown.
 */
package app.period

import com.velmerex.usholli.R
import preferences.AppSettings

object RisePeriod : PrayerPeriod() {
    override val id                 = "rise"
    override val name               = "Terbit"
    override val skyColor           = R.color.riseSky
    override val skyDarkColor       = R.color.riseSkyDark
    override val sunMoonColor       = R.color.riseSun
    override val obligation         = false
    override val defaultNotifType   = "silent"
    override val defaultPrenotifDistant = 0L
    override val canAdzan = false
    override val shown: Boolean
        get() = AppSettings.riseShown
    /**
     * The body sits half a diameter past skyHeight, so width 400, height 200 and diameter 40 give
     * (380, 220).
     */
    override fun getSunMoonPosition(pos: SkyConfig) =
        pos.skyWidth - pos.sunMoonDiameter * 0.5f to pos.skyHeight + pos.sunMoonDiameter * 0.5f
}
