/*
 * Base for the fixed prayer singletons, each supplying colours, notification defaults and a sun or
 * moon position derived from a SkyConfig.
 */
package app.period

import java.io.Serializable

abstract class PrayerPeriod : Serializable {
    abstract val id: String
    abstract val name: String
    abstract val skyColor: Int
    abstract val skyDarkColor: Int
    abstract val sunMoonColor: Int
    abstract fun getSunMoonPosition(pos: SkyConfig): Pair<Float, Float>
    abstract val obligation: Boolean
    abstract val defaultNotifType: String
    abstract val defaultPrenotifDistant: Long
    abstract val shown: Boolean

    /**
     * Identity is the id alone, so an instance rebuilt by Java deserialization still equals its
     * singleton.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PrayerPeriod) return false

        if (id != other.id) return false

        return true
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    abstract val canAdzan: Boolean
}
