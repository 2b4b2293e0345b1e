package app.period

import g4.c_2
import java.io.Serializable

/**
 * A year of month blocks for one province and city.
 */
class YearlySchedule(
    @c_2("year") val year: Int,
    @c_2("province") val province: String,
    @c_2("city") val city: String,
    @c_2("block") val block: List<MonthSchedule>): Serializable
