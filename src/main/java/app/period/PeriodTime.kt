/*
 * Binds a prayer period to a concrete calendar instant and compares it with the device clock.
 * Callers link instances into two neighbour chains through setChaining and setRealChaining. The
 * range checks read these links, so they must be set before those checks are called.
 */
package app.period

import app.core.getDayOfMonth
import app.core.getHour
import app.core.getMinute
import app.core.getMonth
import app.core.getYear
import app.prayer.Setting
import preferences.AppSettings
import java.io.Serializable
import java.util.Calendar

class PeriodTime(var period: PrayerPeriod, var calendar: Calendar) : Serializable {
    var nextPeriodTime: PeriodTime? = null
    var previousPeriodTime: PeriodTime? = null
    var realNextPeriodTime: PeriodTime? = null
    var realPreviousPeriodTime: PeriodTime? = null
    /**
     * Construction queries the database and keeps the first row for this id. With no row, a
     * Setting is built from defaultNotifType and defaultPrenotifDistant.
     */
    val setting: Setting = AppSettings.getDatabase().settingDao().getSetting(period.id).firstOrNull()
        ?: Setting(period.id, period.defaultNotifType, period.defaultPrenotifDistant)

    /**
     * Two instances are equal when the period and the calendar date match; the time of day is
     * ignored.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PeriodTime) return false

        if (period != other.period) return false
        if (calendar.getDayOfMonth() != other.calendar.getDayOfMonth()) return false
        if (calendar.getMonth() != other.calendar.getMonth()) return false
        if (calendar.getYear() != other.calendar.getYear()) return false

        return true
    }

    /**
     * Hashes only the period, which equal instances share, so it stays consistent with equals.
     */
    override fun hashCode(): Int {
        return period.hashCode()
    }

    /**
     * Returns the hour times 60 plus the minute, so hour 4 and minute 30 give 270.
     */
    fun getMinuteTotal(): Int {
        return calendar.getHour()*60 + calendar.getMinute()
    }

    /**
     * True with no next link, or once this time has passed while now still precedes the next one.
     * With Ashar at 15:10 and next at 18:00, 16:00 gives true and 18:05 false.
     */
    fun isInRange(): Boolean {
        return nextPeriodTime == null
                || (isPassed() && Calendar.getInstance().before(nextPeriodTime!!.calendar))
    }

    /**
     * This is the reverse window: previous must exist, this time must be still ahead, and now must
     * be after the previous time.
     */
    fun isInRangeWithPrevious(): Boolean {
        return previousPeriodTime != null
                && !isPassed() && Calendar.getInstance().after(previousPeriodTime!!.calendar)
    }

    /**
     * Same test as isInRange, but against the real chain.
     */
    fun isInRealRange(): Boolean {
        return realNextPeriodTime == null
                || (isPassed() && Calendar.getInstance().before(realNextPeriodTime!!.calendar))
    }

    fun isPassed(): Boolean {
        return Calendar.getInstance().after(calendar)
    }

    /**
     * Compares only day, month and year with the device's current date.
     */
    fun isToday(): Boolean{
        // Get calendar set to current date and time
        val c = Calendar.getInstance()
        return (calendar.getDayOfMonth() == c.getDayOfMonth()
                && calendar.getMonth() == c.getMonth()
                && calendar.getYear() == c.getYear())
    }

    fun setChaining(previousPeriodTime: PeriodTime?, nextPeriodTime: PeriodTime?) {
        this.previousPeriodTime = previousPeriodTime
        this.nextPeriodTime = nextPeriodTime
    }

    fun setRealChaining(realPreviousPeriodTime: PeriodTime?, realNextPeriodTime: PeriodTime?){
        this.realPreviousPeriodTime = realPreviousPeriodTime
        this.realNextPeriodTime = realNextPeriodTime
    }
}
