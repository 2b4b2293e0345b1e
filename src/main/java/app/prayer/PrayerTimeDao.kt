package app.prayer

/**
 * Access to the schedule table; ScheduleDaoImpl implements it.
 */
interface PrayerTimeDao {
    fun insertAll(times: List<PrayerTime>)
    /**
     * Matches the stored year, month and day exactly, so callers must use the month numbering that
     * writeSchedule stored.
     */
    fun getPrayerTimes(regionId: Int, year: Int, month: Int, date: Int): List<PrayerTime>
    fun clear()
    fun getAll(): List<PrayerTime>
    fun getPrayerTimesForYear(regionId: Int, year: Int): List<PrayerTime>

    /**
     * Removes the days before yesterday, which no screen reads any more.
     */
    fun deleteExpired()
}
