/*
 * Gson root for one city's year, holding the year, the province and city names, and the months
 * under the block key.
 */
package app.period

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class YearlySchedule(
    @SerializedName("year") val year: Int,
    @SerializedName("province") val province: String,
    @SerializedName("city") val city: String,
    @SerializedName("block") val block: List<MonthSchedule>): Serializable
