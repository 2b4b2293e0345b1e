package app.period

import g4.c_2
import java.io.Serializable

/**
 * One month of day schedules; month is an Int as serialized.
 */
class MonthSchedule(
    @c_2("month") val month: Int,
    @c_2("schedule") val schedule: List<DaySchedule>): Serializable
