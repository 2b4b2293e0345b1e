/*
 * Resolves the device position to a region and keeps that region's yearly prayer-time schedule
 * stored on the device. Location requests go through requestLocation, which either answers from a
 * cached fix or starts both provider listeners and queues the callback until onLocationChanged
 * delivers a fix. findRegionByPosition then maps the coordinates to a City by distance and by
 * geocoded name. Schedules are fetched per region and year as a Base64 body, decrypted, parsed
 * with Gson and written through PrayerTime. downloadRegion writes the region settings only once
 * the current year's rows exist, and results reach callers on the main thread.
 */
package app.location

import app.core.AnalyticsLogger
import app.core.buildScheduleUrl
import app.core.context
import app.core.getCurrentYear
import app.core.loadRegions
import app.core.runOnMainThread
import app.core.runInDownloadBackground
import app.core.runInScheduleBackground
import app.period.City
import app.period.YearlySchedule
import app.prayer.PrayerTime
import android.content.Context
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import preferences.AppSettings
import app.schedule.ScheduleRefresher
import com.google.gson.Gson
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URL
import java.security.Key
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

object RemoteData {
    /**
     * Set when requestLocation starts both listeners. It is cleared by the 60-second timeout when
     * no fix within 100 m came, or by the 30-minute expiry. While it is set, no further request
     * starts the providers.
     */
    var locating = false
    /**
     * Latest fix with an accuracy of 100 m or better. It answers every kind of request until the
     * 30-minute expiry.
     */
    var freshLocation: Location? = null
    /**
     * Latest fix of any accuracy. It answers only requests that are not GPS-only.
     */
    var lastLocation: Location? = null
    /**
     * Wall-clock milliseconds of the last fix. It is zero until a fix arrives, so the first
     * requestLocation always finds the cache expired.
     */
    var lastUpdateTime = 0L
    /**
     * Waiting callbacks for requests that are not GPS-only, served by the next fix of any
     * accuracy. The list is replaced rather than changed in place, under the object's lock.
     */
    var networkCallbacks = emptyList<(Location) -> Unit>()
    /**
     * Waiting GPS-only callbacks, served only by a fix within 100 m.
     */
    var gpsCallbacks = emptyList<(Location) -> Unit>()
    /**
     * Set by findRegionByPosition, and returned by requestRegion without locating again.
     */
    var currentRegion: City? = null

    /**
     * Looked up from the context on every access.
     */
    val locationManager: LocationManager
        get() = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    private val gpsListener = ProviderListener(LocationManager.GPS_PROVIDER)
    private val networkListener = ProviderListener(LocationManager.NETWORK_PROVIDER)

    // 16-byte AES key (placeholder)
    private val keyBytes = byteArrayOf(
        0x00,
        0x00,
        0x00,
        0x00,
        0x00,
        0x00,
        0x00,
        0x00,
        0x00,
        0x00,
        0x00,
        0x00,
        0x00,
        0x00,
        0x00,
        0x00
    )

    /**
     * Base64-decodes the body, decrypts it with the key from buildSecretKey and reads the result
     * as UTF-8. Input that fails to decode or decrypt throws, and fetchSchedule turns that into a
     * false result.
     */
    private fun decrypt(encodedString: String): String {
        val decodedBytes = Base64.decode(encodedString, Base64.DEFAULT)
        val cipher = Cipher.getInstance("AES")
        cipher.init(Cipher.DECRYPT_MODE, buildSecretKey())
        val decryptedBytes = cipher.doFinal(decodedBytes)
        val decryptedString = String(decryptedBytes, Charsets.UTF_8)
        return decryptedString
    }

    /**
     * Does nothing unless auto-detection is on. On the main thread it answers (region, true) after
     * a different region downloaded successfully, or (region, false) when the located region is
     * already the saved one. A failed download gives no callback.
     */
    fun syncScheduleWithLocation(callback: (City, Boolean) -> Unit) {
        runInScheduleBackground("syncScheduleWithLocation") {
            if (AppSettings.autoDetectLocation) {
                requestLocation({ location ->
                    // A fix may come on the main looper, and the region lookup geocodes over the
                    // network, so it runs in the background.
                    runInScheduleBackground("syncScheduleWithLocation") {
                        val region = findRegionByPosition(location.latitude, location.longitude)
                        if (region.id != AppSettings.regionId) {
                            downloadRegion(region, { success ->
                                if (success) {
                                    runOnMainThread {
                                        callback.invoke(region, true)
                                    }
                                }
                            })
                        } else {
                            runOnMainThread {
                                callback.invoke(region, false)
                            }
                        }
                    }
                })
            }
        }
    }

    /**
     * When the stored schedule version differs from 3, it calls the DAO's clear(), records the new
     * version and downloads the saved region again. scheduleReady(false) means no region is set or
     * the saved one is missing from loadRegions. failed() is used only for a failed download.
     */
    fun syncScheduleWithVersion(scheduleReady: (success: Boolean) -> Unit, failed: () -> Unit) {
        val versionId = 3
        if (AppSettings.scheduleVersion != versionId) {
            runInScheduleBackground("syncScheduleWithVersion") {
                AppSettings.getDatabase().prayerTimeDao().clear()
                AppSettings.scheduleVersion = versionId
                runOnMainThread {
                    if (AppSettings.hasRegion()) {
                        val region = loadRegions().find { it.id == AppSettings.regionId }
                        if (region == null) {
                            // The saved region no longer exists, so the region settings are
                            // emptied before reporting that no region is set.
                            AppSettings.regionId = 0
                            AppSettings.province = ""
                            AppSettings.city = ""
                            scheduleReady.invoke(false)
                            return@runOnMainThread
                        }
                        // Called on the main thread, but downloadRegion moves its own work to the
                        // download background.
                        downloadRegion(region = region, callback = { success ->
                            if (success) {
                                scheduleReady.invoke(true)
                            } else {
                                failed.invoke()
                            }
                        })
                    } else {
                        scheduleReady.invoke(false)
                    }
                }
            }
        } else {
            runOnMainThread {
                if (AppSettings.hasRegion()) {
                    scheduleReady.invoke(true)
                } else {
                    scheduleReady.invoke(false)
                }
            }
        }
    }

    /**
     * Reuses stored rows for the current year, and fetches that year otherwise. Region settings
     * and ScheduleRefresher.refresh run only once the data is present, so a failed fetch leaves
     * the previous region in place. The callback always arrives on the main thread.
     */
    fun downloadRegion(region: City, callback: (Boolean) -> Unit) {
        runInDownloadBackground("download") {
            if (AppSettings.getDatabase().prayerTimeDao().getPrayerTimesForYear(region.id, getCurrentYear())
                    .isNotEmpty()
            ) {
                AppSettings.regionId = region.id
                AppSettings.province = region.province
                AppSettings.city = region.city
                ScheduleRefresher.refresh()
                runOnMainThread {
                    callback.invoke(true)
                }
            } else {
                // fetchSchedule runs synchronously on this download thread and calls back on it.
                fetchSchedule(region.id, getCurrentYear()) { success ->
                    if (success) {
                        AppSettings.regionId = region.id
                        AppSettings.province = region.province
                        AppSettings.city = region.city
                        ScheduleRefresher.refresh()
                        runOnMainThread {
                            callback.invoke(true)
                        }
                    } else {
                        runOnMainThread {
                            callback.invoke(false)
                        }
                    }
                }
            }
        }
    }

    /**
     * Makes sure the saved region has rows for both this year and next year. For example, with
     * this year stored and next year missing, only next year is fetched. With both missing, next
     * year is fetched only after this year succeeds, and a first failure ends with false.
     */
    fun downloadNextYear(callback: (Boolean) -> Unit) {
        runInDownloadBackground("downloadNextYear") {
            val currentYear = AppSettings.getDatabase().prayerTimeDao().getPrayerTimesForYear(
                AppSettings.regionId,
                getCurrentYear()
            )
            val nextYear = AppSettings.getDatabase().prayerTimeDao().getPrayerTimesForYear(
                AppSettings.regionId,
                getCurrentYear() + 1
            )
            val needCurrentYear = currentYear.isEmpty()
            val needNextYear = nextYear.isEmpty()
            if (!needCurrentYear && !needNextYear) {
                runOnMainThread { callback.invoke(true) }
                return@runInDownloadBackground
            } else if (needCurrentYear) {
                fetchSchedule(AppSettings.regionId, getCurrentYear()) { success ->
                    if (success) {
                        if (needNextYear) {
                            fetchSchedule(AppSettings.regionId, getCurrentYear() + 1) { success ->
                                runOnMainThread { callback.invoke(success) }
                            }
                        } else {
                            runOnMainThread { callback.invoke(true) }
                        }
                    } else {
                        runOnMainThread { callback.invoke(false) }
                    }
                }
            } else if (needNextYear) {
                fetchSchedule(AppSettings.regionId, getCurrentYear() + 1) { success ->
                    runOnMainThread { callback.invoke(success) }
                }
            } else {
                runOnMainThread { callback.invoke(true) }
            }
        }
    }

    /**
     * Blocks on the geocoder, so it belongs on a background thread.
     */
    fun getCityName(location: Location): String? {
        return getCityName(location.latitude, location.longitude)
    }

    /**
     * A region found earlier is returned synchronously on the caller's thread. Otherwise the
     * device is located, any accuracy is accepted, and the answer comes on the main thread.
     */
    fun requestRegion(callback: (City) -> Unit) {
        val region = currentRegion
        if (region != null) {
            callback.invoke(region)
        } else {
            requestLocation({
                // The lookup geocodes over the network, so it leaves the main looper the fix came on.
                runInScheduleBackground("requestRegion") {
                    val region = findRegionByPosition(it.latitude, it.longitude)
                    runOnMainThread { callback.invoke(region) }
                }
            })
        }
    }

    // Among the ten nearest regions, picks the one whose name best matches the geocoded area name.
    private fun findRegionByPosition(latitude: Double, longitude: Double): City {
        // Each region's straight-line distance in metres (result[0]) is collected, then the list
        // is sorted nearest first. An empty region list makes first() throw.
        val regions = loadRegions()
        val distances = ArrayList<Pair<City, Float>>()
        regions.forEach { region ->
            val result = FloatArray(3)
            Location.distanceBetween(
                latitude,
                longitude,
                region.latitude,
                region.longitude,
                result
            )
            distances.add(region to result[0])
        }
        distances.sortBy { it.second }
        val cityName = getCityName(latitude, longitude)
        val city: Pair<City, Float>
        // Without a geocoded name, the nearest region wins.
        if (cityName == null) {
            city = distances.first()
        } else {
            // Names are compared in lowercase. On a tie the reduce keeps city1, so the nearer
            // region wins. Example: with the name "westbury", a nearer "east" shares "est" (3) and
            // a farther "west" shares "west" (4), so "west" is chosen.
            city = distances.take(10).reduceOrNull { city1, city2 ->
                val commonLength1 =
                    commonSubstringLength(cityName.lowercase(), city1.first.city.lowercase())
                val commonLength2 =
                    commonSubstringLength(cityName.lowercase(), city2.first.city.lowercase())
                if (commonLength1 < commonLength2) city2 else city1
            } ?: distances.first()
        }
        // Cached so that requestRegion can answer later without locating.
        currentRegion = city.first
        return city.first
    }


    /**
     * Wraps keyBytes as an AES key on each call.
     */
    private fun buildSecretKey(): Key {
        return SecretKeySpec(keyBytes, "AES")
    }

    /**
     * Blocks on the network read, which is why only the download background calls it. readLine
     * drops line breaks, so the Base64 text reaches decrypt as one joined string.
     */
    private fun fetchSchedule(
        regionId: Int,
        year: Int,
        callback: (success: Boolean) -> Unit
    ) {
        val response = StringBuilder()
        val stored = try {
            val url = URL(buildScheduleUrl(regionId, year))
            val reader = BufferedReader(InputStreamReader(url.openStream()))
            // Closed, and the connection with it, when a read fails too.
            reader.use {
                var line: String? = reader.readLine()
                while (line != null) {
                    response.append(line)
                    line = reader.readLine()
                }
            }
            val parser = Gson()
            val schedule = parser.fromJson(decrypt(response.toString()), YearlySchedule::class.java)
            // The completion callback is empty, and stored becomes true once writeSchedule
            // returns.
            PrayerTime.writeSchedule(regionId, schedule) {}
            true
        } catch (e: Exception) {
            false
        }
        // Outside the try, so a failing callback is not answered a second time with false.
        callback.invoke(stored)
    }

    // Length of the longest common substring of the two strings.
    private fun commonSubstringLength(str1: String, str2: String): Int {
        // dp[i][j] is the length of the common run ending at str1[i] and str2[j]. An empty string
        // gives an empty table and a result of 0. Example: "abcd" and "xbcy" give dp[1][1] = 1 and
        // dp[2][2] = 2, so the result is 2.
        val dp = Array(str1.length) { IntArray(str2.length) }
        val longestSubstrings = mutableSetOf<String>()
        var maxLength = 0
        for (i in str1.indices) {
            for (j in str2.indices) {
                if (str1[i] == str2[j]) {
                    dp[i][j] = if (i == 0 || j == 0) 1 else dp[i - 1][j - 1] + 1
                    if (dp[i][j] > maxLength) {
                        maxLength = dp[i][j]
                        longestSubstrings.clear()
                    }
                    if (dp[i][j] == maxLength) {
                        longestSubstrings.add(str1.substring(i - maxLength + 1, i + 1))
                    }
                }
            }
        }
        // Every string kept in the set has length maxLength, so this returns maxLength.
        return if (longestSubstrings.isNotEmpty()) longestSubstrings.first().length else 0
    }

    /**
     * Returns the sub-administrative area of the first geocoder address. It returns null when no
     * geocoder is present, no address is found or a call throws.
     */
    private fun getCityName(latitude: Double, longitude: Double): String? {
        var areaName: String? = null
        try {
            val geocoder = Geocoder(context)
            if (Geocoder.isPresent()) {
                val addresses =
                    geocoder.getFromLocation(latitude, longitude, 1)
                if (!addresses.isNullOrEmpty()) {
                    val address = addresses.first()
                    areaName = address.subAdminArea
                }
            }
        } catch (e: Exception) {
        }
        return areaName
    }

    // Synchronized with onLocationChanged, since a request may come from a background thread
    // while a fix arrives on the main thread.
    @Synchronized
    fun requestLocation(callback: (Location) -> Unit, gpsOnly: Boolean = false) {
        // A cache older than 30 minutes (1,800,000 ms) is dropped, together with the locating
        // flag, so a new request starts the providers again.
        if (System.currentTimeMillis() - lastUpdateTime > 30 * 60 * 1000) {
            locating = false
            freshLocation = null
            lastLocation = null
        }
        // GPS-only requests accept only a fix within 100 m. Other requests take the latest fix of
        // any accuracy.
        if (gpsOnly) {
            if (freshLocation != null) {
                callback.invoke(freshLocation!!)
            } else {
                if (!locating) {
                    locating = true
                    // Both providers start for either kind of request. Each fix serves whichever
                    // queued callbacks its accuracy qualifies for.
                    networkListener.startListening()
                    gpsListener.startListening()
                }
                gpsCallbacks = gpsCallbacks + callback
            }
        } else if (freshLocation != null) {
            callback.invoke(freshLocation!!)
        } else if (lastLocation != null) {
            callback.invoke(lastLocation!!)
        } else {
            if (!locating) {
                locating = true
                networkListener.startListening()
                gpsListener.startListening()
            }
            networkCallbacks = networkCallbacks + callback
        }
    }

    /**
     * One listener per provider, with updates delivered on the main looper.
     */
    private class ProviderListener(private val provider: String) : LocationListener {

        /**
         * Holds the RemoteData lock while callbacks run, so requestLocation waits until the queues
         * are served and cleared.
         */
        override fun onLocationChanged(location: Location) = synchronized(RemoteData) {
            Log.i(
                "yayaya",
                "onLocationChanged ${location.longitude} ${location.latitude} ${location.accuracy}"
            )

            // Accuracy is in metres, and only a fix within 100 m counts as fresh.
            if (location.accuracy <= 100) {
                freshLocation = location
                gpsCallbacks.forEach { it.invoke(location) }
                gpsCallbacks = emptyList()
            }

            // Any fix serves the other queue, and each queue is emptied after one delivery.
            lastLocation = location
            networkCallbacks.forEach { it.invoke(location) }
            networkCallbacks = emptyList()

            AnalyticsLogger.logLocation(location)
            // A GPS-only request still waiting for a fix within 100 m keeps both listeners on.
            if (gpsCallbacks.isEmpty()) {
                locationManager.removeUpdates(gpsListener)
                locationManager.removeUpdates(networkListener)
            }
            // Starts the 30-minute window that requestLocation checks.
            lastUpdateTime = System.currentTimeMillis()
        }

        override fun onProviderEnabled(provider: String) {
            Log.i("yayaya", "onProviderEnabled " + provider)
        }

        override fun onProviderDisabled(provider: String) {
            Log.i("yayaya", "onProviderDisabled " + provider)
        }

        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {
            Log.i("yayaya", "onStatusChanged " + provider + " " + status)
        }

        /**
         * Asks for updates at most once a second with no minimum distance, and removes this
         * listener after 60 seconds whether or not a fix came. Exceptions from the request, such
         * as a SecurityException without location permission, are swallowed.
         */
        fun startListening() {
            try {
                locationManager.requestLocationUpdates(
                    provider,
                    1000L,
                    0F,
                    this,
                    Looper.getMainLooper()
                )

                Handler(Looper.getMainLooper()).postDelayed({
                    locationManager.removeUpdates(this)
                    // Without a fix within 100 m a later request, GPS-only too, listens again.
                    if (freshLocation == null) {
                        locating = false
                    }
                }, 60 * 1000)
            } catch (ignored: Exception) {
            }
        }
    }
}
