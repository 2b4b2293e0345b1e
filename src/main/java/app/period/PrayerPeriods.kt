/*
 * Builds a new list of all eight periods, Imsak first and Isya last.
 */
package app.period

fun getListOfPeriod(): List<PrayerPeriod> {
    return listOf(
        ImsakPeriod,
        ShubuhPeriod,
        RisePeriod,
        DhuhaPeriod,
        DhuhurPeriod,
        AsharPeriod,
        MaghribPeriod,
        IsyaPeriod
    )
}
