package app.period

import g4.c_2
import java.io.Serializable

/**
 * One day's times keyed by short serialized field names; date is the day of month.
 */
class DaySchedule(
    @c_2("dt") val date: Int,
    @c_2("im") val imsak: PrayerTime,
    @c_2("sb") val shubuh: PrayerTime,
    @c_2("rs") val rise: PrayerTime,
    @c_2("dh") val dhuha: PrayerTime,
    @c_2("zh") val dhuhur: PrayerTime,
    @c_2("as") val ashar: PrayerTime,
    @c_2("mg") val maghrib: PrayerTime,
    @c_2("is") val isya: PrayerTime): Serializable
