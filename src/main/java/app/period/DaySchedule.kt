/*
 * Gson model of one day: the date number and eight prayer times, in the same order as
 * getListOfPeriod, read from short JSON keys.
 */
package app.period

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class DaySchedule(
    @SerializedName("dt") val date: Int,
    @SerializedName("im") val imsak: PrayerTime,
    @SerializedName("sb") val shubuh: PrayerTime,
    @SerializedName("rs") val rise: PrayerTime,
    @SerializedName("dh") val dhuha: PrayerTime,
    @SerializedName("zh") val dhuhur: PrayerTime,
    @SerializedName("as") val ashar: PrayerTime,
    @SerializedName("mg") val maghrib: PrayerTime,
    @SerializedName("is") val isya: PrayerTime): Serializable
