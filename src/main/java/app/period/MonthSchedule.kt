/*
 * Gson model pairing a month number with its list of day schedules.
 */
package app.period

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class MonthSchedule(
    @SerializedName("month") val month: Int,
    @SerializedName("schedule") val schedule: List<DaySchedule>): Serializable
