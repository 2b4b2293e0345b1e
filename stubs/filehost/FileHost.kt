// Stand-in for the schedule and adzan sound file host, which no machine here can reach. It serves,
// on 127.0.0.1, a YearlySchedule for the region and year in the path, with times it works out from
// the region's coordinates (res/raw/location.json) and the date, encrypted the way
// RemoteData.decrypt reads it; an unknown region or year gets 404. It also serves the two adzan
// sounds. start() points the app at it through the "usholli.fileHost" setting.
package filehost

import app.period.City
import app.period.DaySchedule
import app.period.MonthSchedule
import app.period.PrayerTime
import app.period.YearlySchedule
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.LocalDate
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan

class FileHost(resDir: File = File("src/main/res")) {
    private val regions: List<City> = Gson().fromJson(
        File(resDir, "raw/location.json").readText(), object : TypeToken<List<City>>() {}.type
    )
    private val sound = File(resDir, "raw/adzan.wav").readBytes()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The years the host holds: last year to next year. */
    val years = LocalDate.now().year.let { it - 1..it + 1 }

    val url get() = "http://127.0.0.1:${server.address.port}"

    fun start(): FileHost {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val schedule = Regex("/appdev/usholli-schedule/raw/v3/schedule/(\\d+)/(\\d+)_(\\d+)\\.json").matchEntire(path)
            val body: ByteArray? = when {
                schedule != null -> {
                    val (year, regionId, year2) = schedule.destructured
                    regions.find { it.id == regionId.toInt() }
                        ?.takeIf { year == year2 && year.toInt() in years }
                        ?.let { encrypt(Gson().toJson(yearlySchedule(it, year.toInt()))) }
                }
                path == "/prayer-schedule/raw/v3/notification/adzan/adzan.mp3" || path == "/prayer-schedule/raw/v3/notification/adzan/adzan_shubuh.mp3" -> sound
                else -> null
            }
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
        System.setProperty("usholli.fileHost", url)
        return this
    }

    fun stop() {
        System.clearProperty("usholli.fileHost")
        server.stop(0)
    }

    fun yearlySchedule(region: City, year: Int) = YearlySchedule(year, region.province, region.city, (1..12).map { month ->
        val days = LocalDate.of(year, month, 1).lengthOfMonth()
        MonthSchedule(month, (1..days).map { day -> daySchedule(region, LocalDate.of(year, month, day)) })
    })

    /**
     * Shubuh at the sun 20 degrees below the horizon and Isya at 18, Imsak 10 minutes before
     * Shubuh, Dhuha at the sun 4.5 degrees up, Ashar when a shadow is its length plus the noon
     * shadow; each rounded up to the minute, in the region's zone (WIB, WITA or WIT).
     */
    fun daySchedule(region: City, date: LocalDate): DaySchedule {
        val zone = if (region.longitude < 114.5) 7 else if (region.longitude < 127.0) 8 else 9
        val d = date.toEpochDay() - 10957.5 // days from 2000-01-01 12:00 UT
        val g = rad(357.529 + 0.98560028 * d)
        val q = 280.459 + 0.98564736 * d
        val l = rad(q + 1.915 * sin(g) + 0.020 * sin(2 * g))
        val e = rad(23.439 - 0.00000036 * d)
        val ra = Math.toDegrees(atan2(cos(e) * sin(l), cos(l))) / 15
        val decl = asin(sin(e) * sin(l))
        val eqt = ((q / 15 - ra) % 24 + 24) % 24 // equation of time, in hours
        val noon = 12 + zone - region.longitude / 15 - (if (eqt > 12) eqt - 24 else eqt)
        val lat = rad(region.latitude)
        fun hoursFromNoon(altitude: Double) =
            Math.toDegrees(acos((sin(rad(altitude)) - sin(lat) * sin(decl)) / (cos(lat) * cos(decl)))) / 15
        val asharAltitude = Math.toDegrees(atan(1 / (1 + tan(kotlin.math.abs(lat - decl)))))
        fun time(hours: Double) = ceil(hours * 60).toInt().let { PrayerTime(it / 60, it % 60) }
        val shubuh = noon - hoursFromNoon(-20.0)
        return DaySchedule(
            date.dayOfMonth,
            time(shubuh - 10 / 60.0),
            time(shubuh),
            time(noon - hoursFromNoon(-0.833)),
            time(noon - hoursFromNoon(4.5)),
            time(noon + 2 / 60.0),
            time(noon + hoursFromNoon(asharAltitude)),
            time(noon + hoursFromNoon(-0.833) + 2 / 60.0),
            time(noon + hoursFromNoon(-18.0))
        )
    }

    private fun rad(degrees: Double) = Math.toRadians(degrees)

    /** AES with the key that RemoteData holds (16 zero bytes), then Base64. */
    private fun encrypt(text: String): ByteArray {
        val cipher = Cipher.getInstance("AES")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(ByteArray(16), "AES"))
        return Base64.getEncoder().encode(cipher.doFinal(text.toByteArray(Charsets.UTF_8)))
    }
}
