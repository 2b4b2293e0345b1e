/*
 * Collects under one object the R.id values of the views the screens use, each a plain val copied
 * from the R.id field of the same name. The values are read when the object is first used, and the
 * object holds nothing else and has no methods. The nav, icon and label prefixes each come in a
 * set of four, ending in Compass, Mosque, Schedule and Setting.
 */
package app.core

import com.velmerex.usholli.R

/**
 * The view ids that the screens look up, each the R.id of the same name.
 */
object ViewIds {
    /**
     * An id here is not tied to one layout: findViewById with an id that the inflated layout does
     * not contain returns null.
     */
    val accelerometerAccuracyText = R.id.accelerometerAccuracyText
    val accelerometerEventText = R.id.accelerometerEventText
    val addressText = R.id.addressText
    val alignedLayout = R.id.alignedLayout
    val angleText = R.id.angleText
    val batteryWarningText = R.id.batteryWarningText
    val collapsingToolbar = R.id.collapsingToolbar
    val compassLayout = R.id.compassLayout
    val countdownText = R.id.countdownText
    val debugLayout = R.id.debugLayout
    val iconCompass = R.id.iconCompass
    val iconMosque = R.id.iconMosque
    val iconSchedule = R.id.iconSchedule
    val iconSetting = R.id.iconSetting
    val labelCompass = R.id.labelCompass
    val labelMosque = R.id.labelMosque
    val labelSchedule = R.id.labelSchedule
    val labelSetting = R.id.labelSetting
    val llAutoDetect = R.id.llAutoDetect
    val loadingLayout = R.id.loadingLayout
    val magnetometerAccuracyText = R.id.magnetometerAccuracyText
    val magnetometerEventText = R.id.magnetometerEventText
    val navCompass = R.id.navCompass
    val navMosque = R.id.navMosque
    val navSchedule = R.id.navSchedule
    val navSetting = R.id.navSetting
    val noPeriodLayout = R.id.noPeriodLayout
    val pbAutoDetect = R.id.pbAutoDetect
    val periodLayout = R.id.periodLayout
    val periodNameText = R.id.periodNameText
    val periodValueText = R.id.periodValueText
    val qiblaArrow = R.id.qiblaArrow
    val qiblaMarker = R.id.qiblaMarker
    val recyclerView = R.id.recyclerView
    val rvCities = R.id.rvCities
    val skyView = R.id.skyView
    val statusText = R.id.statusText
    val sunMoonView = R.id.sunMoonView
    val svSearch = R.id.svSearch
    val toolbar = R.id.toolbar
    val tvAutoDetectCity = R.id.tvAutoDetectCity
    val vpRegion = R.id.vpRegion
    val warningIcon = R.id.warningIcon
    val webView = R.id.webView
}
