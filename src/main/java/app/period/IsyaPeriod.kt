/*
 * Isya is an obligatory adzan period tinted with the moon colour. Its body sits half a diameter in
 * on both axes whatever the sky size, so diameter 40 gives (20, 20).
 */
package app.period

import com.velmerex.usholli.R

object IsyaPeriod : PrayerPeriod() {
    override val id                 = "isya"
    override val name               = "Isya"
    override val skyColor           = R.color.isyaSky
    override val skyDarkColor       = R.color.isyaSkyDark
    override val sunMoonColor       = R.color.isyaMoon
    override val obligation         = true
    override val canAdzan           = true
    override val shown: Boolean
        get() = true
    override val defaultNotifType   = "adzan"
    override val defaultPrenotifDistant = 600000L

    override fun getSunMoonPosition(pos: SkyConfig) = pos.sunMoonDiameter * 0.5f to pos.sunMoonDiameter * 0.5f
}
