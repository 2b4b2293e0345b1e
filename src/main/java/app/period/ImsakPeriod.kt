/*
 * Imsak is an optional, non-adzan period that uses the default notification and is shown only when
 * AppSettings.imsakShown is on.
 */
package app.period

import com.velmerex.usholli.R
import preferences.AppSettings

object ImsakPeriod : PrayerPeriod() {
    override val id                 = "imsak"
    override val name               = "Imsak"
    override val skyColor           = R.color.imsakSky
    override val skyDarkColor       = R.color.imsakSkyDark
    override val sunMoonColor       = R.color.imsakSun
    override val obligation         = false
    override val defaultNotifType   = "default"
    override val defaultPrenotifDistant = 600000L
    override val canAdzan = false
    override val shown: Boolean
        get() = AppSettings.imsakShown
    /**
     * The second value exceeds skyHeight by two diameters, so width 400, height 200 and diameter
     * 40 give (380, 280).
     */
    override fun getSunMoonPosition(pos: SkyConfig) = pos.skyWidth - pos.sunMoonDiameter * 0.5f to pos.skyHeight + pos.sunMoonDiameter * 2f
}
