/*
 * Dhuhur is an obligatory adzan period whose name is recomputed on each read from the device's
 * current day, not any schedule date. Its sun is centred horizontally, so width 400 and diameter
 * 40 give (200, 20).
 */
package app.period

import com.velmerex.usholli.R
import java.util.Calendar

object DhuhurPeriod : PrayerPeriod() {
    override val id: String                 = "dhuhur"

    // 6 is Calendar.FRIDAY
    override var name: String               = "Dzuhur"
        get() = if (Calendar.getInstance()[Calendar.DAY_OF_WEEK] == 6) "Jum'at" else "Dzuhur"

    override val skyColor: Int              = R.color.dhuhurSky
    override val skyDarkColor: Int          = R.color.dhuhurSkyDark
    override val sunMoonColor: Int          = R.color.dhuhurSun
    override val obligation: Boolean        = true
    override val defaultNotifType: String   = "adzan"
    override val defaultPrenotifDistant     = 600000L
    override val canAdzan = true
    override val shown: Boolean
        get() = true

    override fun getSunMoonPosition(pos: SkyConfig) = pos.skyWidth * 0.5f to pos.sunMoonDiameter * 0.5f
}
