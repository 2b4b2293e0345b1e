/*
 * Converts the current date, shifted by a number of days, into Gregorian and arithmetic Hijri
 * fields packed into one IntArray. toHijri first computes a Julian day number from the Calendar
 * fields, then rebuilds the Gregorian date from that number and counts Hijri years and months from
 * it. It keeps no state, and each call reads the clock again.
 */
package app.util

import java.util.Calendar
import kotlin.math.floor

/**
 * Arithmetic (Kuwaiti) Hijri calendar.
 */
object HijriCalendar {

    /**
     * Converts today, moved by [adjust] days, to the Hijri calendar. The result holds the Gregorian
     * day, 0-based month, year, Julian day - 1 and weekday at 0 to 4, and the Hijri day, 0-based
     * month and year at 5, 6 and 7.
     */
    fun toHijri(adjust: Int): IntArray {
        val today = Calendar.getInstance()
        today.add(Calendar.DATE, adjust)
        var day = today[Calendar.DAY_OF_MONTH]
        var m = today[Calendar.MONTH] + 1
        var y = today[Calendar.YEAR]
        // January and February count as months 13 and 14 of the previous year; for a day in
        // February 2024, y becomes 2023 and m becomes 14.
        if (m < 3) {
            y -= 1
            m += 12
        }
        var a = floor(y / 100.0)
        var b = 2 - a + floor(a / 4.0)
        if (y < 1583) b = 0.0
        if (y == 1582) {
            if (m > 10) b = -10.0
            if (m == 10) b = if (day > 4) -10.0 else 0.0
        }
        // Continuing that example, 1 February 2024 gives a = 20, b = -13 and jd = 2461419 + 459 +
        // 1 - 13 - 1524 = 2460342.
        val jd = floor(365.25 * (y + 4716)) + floor(30.6001 * (m + 1)) + day + b - 1524
        b = 0.0
        if (jd > 2299160) {
            a = floor((jd - 1867216.25) / 36524.25)
            b = 1 + a - floor(a / 4.0)
        }
        val bb = jd + b + 1524
        var cc = floor((bb - 122.1) / 365.25)
        val dd = floor(365.25 * cc)
        val ee = floor((bb - dd) / 30.6001)
        // Indexes 0 to 2 of the result come from this conversion back from jd, not from the
        // Calendar fields read above.
        day = (bb - dd - floor(30.6001 * ee)).toInt()
        var month = ee - 1
        if (ee > 13) {
            cc += 1
            month = ee - 13
        }
        val year = cc - 4716
        val weekday = Math.floorMod(jd.toLong() + 1 - adjust, 7L).toInt() + 1

        val iyear = 10631.0 / 30.0
        val epochAstro = 1948084
        val shift1 = 8.01 / 60.0
        var z = jd - epochAstro
        // Each cycle of 10631 days adds 30 years to iy, and j counts whole years within the cycle,
        // each taken as 10631/30 days.
        val cyc = floor(z / 10631.0)
        z -= 10631 * cyc
        val j = floor((z - shift1) / iyear)
        val iy = 30 * cyc + j
        z -= floor(j * iyear + shift1)
        var im = floor((z + 28.5001) / 29.5)
        // A remainder late in the year can give month 13, which is folded into month 12.
        if (im == 13.0) im = 12.0
        val id = z - floor(29.5001 * im - 29)

        return intArrayOf(
            day, month.toInt() - 1, year.toInt(), jd.toInt() - 1, weekday - 1,
            id.toInt(), im.toInt() - 1, iy.toInt()
        )
    }
}
