package app.period

import com.velmerex.usholli.R

/**
 * The dawn period.
 */
object ShubuhPeriod : PrayerPeriod() {
    override val id                 = "shubuh"
    override val name               = "Shubuh"
    override val skyColor           = R.color.shubuhSky
    override val skyDarkColor       = R.color.shubuhSkyDark
    override val sunMoonColor       = R.color.shubuhSun
    override val obligation         = true
    override val defaultNotifType   = "adzan"
    /**
     * 600000 ms is a ten-minute reminder, which Setting.prenotifLabel shows as "10 menit".
     */
    override val defaultPrenotifDistant = 600000L
    override val canAdzan = true
    /**
     * Always shown.
     */
    override val shown: Boolean
        get() = true
    /**
     * Near the right edge, one and a half diameters below the sky bottom, just before sunrise.
     */
    override fun getSunMoonPosition(pos: SkyConfig) = pos.skyWidth - pos.sunMoonDiameter * 0.5f to pos.skyHeight + pos.sunMoonDiameter * 1.5f
}
