/*
 * Ashar is an obligatory period that is always shown and can sound the adzan. Its body sits at a
 * quarter of the sky width and half the height, so 400×200 gives (100, 100).
 */
package app.period

import com.velmerex.usholli.R

object AsharPeriod : PrayerPeriod() {
    override val id             = "ashar"
    override val name           = "Ashar"
    override val skyColor       = R.color.asharSky
    override val skyDarkColor   = R.color.asharSkyDark
    override val sunMoonColor   = R.color.asharSun
    override val obligation     = true
    override val defaultNotifType = "adzan"
    override val defaultPrenotifDistant = 600000L
    override val canAdzan = true
    override val shown: Boolean
        get() = true
    override fun getSunMoonPosition(pos: SkyConfig) = pos.skyWidth * 0.25f to pos.skyHeight * 0.5f
}
