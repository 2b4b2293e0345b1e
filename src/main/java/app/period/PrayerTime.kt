package app.period

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * One time of day in a downloaded schedule.
 */
class PrayerTime(
    @SerializedName("h") val hour: Int,
    @SerializedName("m") val minute: Int): Serializable
