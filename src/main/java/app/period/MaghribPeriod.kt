/*
 * Maghrib is an obligatory adzan period that is always shown.
 */
package app.period

import com.velmerex.usholli.R

object MaghribPeriod : PrayerPeriod() {
    override val id             = "maghrib"
    override val name           = "Maghrib"
    override val skyColor       = R.color.maghribSky
    override val skyDarkColor   = R.color.maghribSkyDark
    override val sunMoonColor   = R.color.maghribSun
    override val obligation     = true
    override val shown: Boolean
        get() = true
    override val defaultNotifType = "adzan"
    override val defaultPrenotifDistant = 600000L
    override val canAdzan = true
    /**
     * The body sits half a diameter in on the first axis and one diameter past skyHeight on the
     * second, so height 200 and diameter 40 give (20, 240).
     */
    override fun getSunMoonPosition(pos: SkyConfig) = pos.sunMoonDiameter * 0.5f to pos.skyHeight + pos.sunMoonDiameter * 1.0f
}
