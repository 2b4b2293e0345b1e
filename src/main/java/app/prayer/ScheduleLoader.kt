package app.prayer

import app.core.getDayOfMonth
import app.core.getMonth
import app.core.getYear
import preferences.AppSettings
import java.util.Calendar

/**
 * Reads the stored days around today for a region, in date order; a day without a row is left out.
 */
object ScheduleLoader {

    /**
     * Yesterday, today and tomorrow.
     */
    fun loadYesterdayToTomorrow(regionId: Int): List<PrayerTime> =
        load(AppSettings.getDatabase().prayerTimeDao(), regionId, -1..1)

    /**
     * Today and tomorrow.
     */
    fun loadTodayAndTomorrow(dao: PrayerTimeDao, regionId: Int): List<PrayerTime> = load(dao, regionId, 0..1)

    /**
     * One query per offset, joined in offset order. A day with no row just shortens the list, so
     * an index is not a fixed day.
     */
    private fun load(dao: PrayerTimeDao, regionId: Int, days: IntRange): List<PrayerTime> = days.flatMap { offset ->
        val day = Calendar.getInstance().apply { add(Calendar.DATE, offset) }
        dao.getPrayerTimes(regionId, day.getYear(), day.getMonth(), day.getDayOfMonth())
    }
}
