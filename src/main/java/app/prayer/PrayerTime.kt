/*
 * Stores one region's daily times as flat hour and minute columns, one pair per period.
 * writeSchedule turns a downloaded YearlySchedule into these rows and inserts them through the
 * database's schedule access object, and getPeriodTimes later reads a pair back by period object.
 */
package app.prayer

import app.period.AsharPeriod
import app.period.DhuhaPeriod
import app.period.DhuhurPeriod
import app.period.ImsakPeriod
import app.period.IsyaPeriod
import app.period.MaghribPeriod
import app.period.PrayerPeriod
import app.period.RisePeriod
import app.period.ShubuhPeriod
import app.period.YearlySchedule
import preferences.AppSettings

/**
 * One day's times of one region: a row of the schedule table. The date column holds [day].
 */
class PrayerTime(
    val regionId: Int,
    val province: String?,
    val city: String?,
    val year: Int,
    val month: Int,
    val day: Int,
    val imsakHour: Int,
    val imsakMinute: Int,
    val shubuhHour: Int,
    val shubuhMinute: Int,
    val riseHour: Int,
    val riseMinute: Int,
    val dhuhaHour: Int,
    val dhuhaMinute: Int,
    val dhuhurHour: Int,
    val dhuhurMinute: Int,
    val asharHour: Int,
    val asharMinute: Int,
    val maghribHour: Int,
    val maghribMinute: Int,
    val isyaHour: Int,
    val isyaMinute: Int
) {
    /**
     * Not a constructor parameter, so every row built in writeSchedule starts with id 0.
     */
    var id: Long = 0

    /**
     * The hour and minute of [period] on this day.
     */
    fun getPeriodTimes(period: PrayerPeriod): Pair<Int, Int> = when (period) {
        // Matches the period singletons by identity; for example, on a row with shubuhHour 4 and
        // shubuhMinute 32, getPeriodTimes(ShubuhPeriod) gives 4 to 32.
        ImsakPeriod -> imsakHour to imsakMinute
        ShubuhPeriod -> shubuhHour to shubuhMinute
        RisePeriod -> riseHour to riseMinute
        DhuhaPeriod -> dhuhaHour to dhuhaMinute
        DhuhurPeriod -> dhuhurHour to dhuhurMinute
        AsharPeriod -> asharHour to asharMinute
        MaghribPeriod -> maghribHour to maghribMinute
        IsyaPeriod -> isyaHour to isyaMinute
        else -> throw IllegalArgumentException("Unknown period ${period.id}")
    }

    companion object {
        /**
         * Turns a downloaded year into rows of [regionId] and stores them, then calls [done].
         */
        fun writeSchedule(regionId: Int, schedule: YearlySchedule, done: () -> Unit) {
            // Months are flattened in block order and days in each month's schedule order; twelve
            // months of 30 days give 360 rows, all sharing the schedule's province, city and year.
            val rows = schedule.block.flatMap { month ->
                month.schedule.map {
                    PrayerTime(
                        regionId, schedule.province, schedule.city, schedule.year, month.month, it.date,
                        it.imsak.hour, it.imsak.minute, it.shubuh.hour, it.shubuh.minute,
                        it.rise.hour, it.rise.minute, it.dhuha.hour, it.dhuha.minute,
                        it.dhuhur.hour, it.dhuhur.minute, it.ashar.hour, it.ashar.minute,
                        it.maghrib.hour, it.maghrib.minute, it.isya.hour, it.isya.minute
                    )
                }
            }
            // All rows go to the database in one insertAll call, and done runs on the same thread
            // after it returns; if insertAll throws, done is not called.
            AppSettings.getDatabase().prayerTimeDao().insertAll(rows)
            done()
        }
    }
}
