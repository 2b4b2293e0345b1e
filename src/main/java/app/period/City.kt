package app.period

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * This class stores id, name, latitude and longitude of a city.
 */
class City(
    @SerializedName("id") val id: Int,
    @SerializedName("pv") val province: String,
    @SerializedName("ct") val city: String,
    @SerializedName("lg") val longitude: Double,
    @SerializedName("lt") val latitude: Double
): Serializable
