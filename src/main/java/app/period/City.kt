package app.period

import g4.c_2
import java.io.Serializable

/**
 * This class stores id, name, latitude and longitude of a city.
 */
class City(
    @c_2("id") val id: Int,
    @c_2("pv") val province: String,
    @c_2("ct") val city: String,
    @c_2("lg") val longitude: Double,
    @c_2("lt") val latitude: Double
): Serializable
