/*
 * Sends usage events and user properties to Firebase Analytics for the rest of the app. Each
 * method fetches the analytics instance from the application object, usually fills a Bundle with a
 * few parameters, and logs one named event. Some parameters join two values into a single
 * space-separated string so that one event name can cover several cases. Opening the app, a
 * notification firing and a widget update each also log a shared "app_activated" event, passing
 * their own event name as its referrer. Both widget-update methods read and write the same
 * AppSettings.widgetLastTracked date string, so together they log at most one widget event per
 * date.
 */
package app.core

import android.location.Location
import android.os.Bundle
import app.period.DhuhaPeriod
import app.period.ImsakPeriod
import app.period.RisePeriod
import preferences.AppSettings
import com.google.firebase.analytics.FirebaseAnalytics
import com.velmerex.usholli.UsholliApplication

object AnalyticsLogger {
    /**
     * One "show_schedule" event covers the Dhuha, Imsak and Rise toggles: the period id and flag
     * become one string, so period id "x" shown gives "x true". Only the three public log...Shown
     * methods call it.
     */
    private fun logShowSchedule(period: String, isShown: Boolean) {
        val firebaseAnalytics = getFirebaseAnalytics()
        val bundle = Bundle().apply {
            putString("period_and_shown", "$period $isShown")
        }
        firebaseAnalytics.logEvent("show_schedule", bundle)
    }

    /**
     * Looks the instance up on every call instead of keeping it in a field; the library hands back
     * its shared instance bound to the application context.
     */
    private fun getFirebaseAnalytics() = FirebaseAnalytics.getInstance(UsholliApplication.app)

    /**
     * Only logRateOpened calls this; the button name is sent as the "referrer" parameter.
     */
    private fun logOpenPlaystore(button: String) {
        val firebaseAnalytics = getFirebaseAnalytics()
        val bundle = Bundle().apply {
            putString("referrer", button)
        }
        firebaseAnalytics.logEvent("open_playstore",  bundle)
    }

    /**
     * The delay is sent as an integer parameter, in minutes as its key says.
     */
    fun logNotificationDelayed(delay: Int) {
        val firebaseAnalytics = getFirebaseAnalytics()
        val bundle = Bundle().apply {
            putInt("delay_in_minutes", delay)
        }
        firebaseAnalytics.logEvent("notification_delayed", bundle)
    }

    /**
     * A notification firing also counts as the app being active, so a second event with referrer
     * "notification_invoked" follows the first.
     */
    fun logNotificationInvoked(periodName: String) {
        val firebaseAnalytics = getFirebaseAnalytics()
        val bundle = Bundle().apply {
            putString("period_name", periodName)
        }
        firebaseAnalytics.logEvent("notification_invoked", bundle)

        logAppActivated("notification_invoked")
    }

    /**
     * User properties accept only strings, so each coordinate is written with Double.toString at
     * full precision. These stay on the user rather than on a single event.
     */
    fun logLocation(location: Location) {
        getFirebaseAnalytics().setUserProperty("latitude", location.latitude.toString())
        getFirebaseAnalytics().setUserProperty("longitude", location.longitude.toString())
    }

    /**
     * Stores the region as three user properties; logLocationChoice sends the same values as event
     * parameters instead.
     */
    fun logRegion(id: Int, province: String, city: String) {
        getFirebaseAnalytics().setUserProperty("region_id", id.toString())
        getFirebaseAnalytics().setUserProperty("province", province)
        getFirebaseAnalytics().setUserProperty("city", city)
    }

    fun logShare() {
        getFirebaseAnalytics().logEvent("share", null)
    }

    fun logDhuhaShown(isShown: Boolean) {
        logShowSchedule(DhuhaPeriod.id, isShown)
    }

    fun logImsakShown(isShown: Boolean) {
        logShowSchedule(ImsakPeriod.id, isShown)
    }

    fun logRiseShown(isShown: Boolean) {
        logShowSchedule(RisePeriod.id, isShown)
    }

    /**
     * The flag is sent as the string "true" or "false", not as a boolean parameter.
     */
    fun logWidgetDate(currentActualDateShown: Boolean) {
        val firebaseAnalytics = getFirebaseAnalytics()
        val bundle = Bundle().apply {
            putString("shown", currentActualDateShown.toString())
        }
        firebaseAnalytics.logEvent("widget_date", bundle)
    }

    fun logCalibrationSuccess() {
        getFirebaseAnalytics().logEvent("success_callibrating", null)
    }

    /**
     * Both download flags are real boolean parameters, while duration is a Long whose unit the
     * caller decides.
     */
    fun logAdzanDownloaded(duration: Long,
        hasDownloadedAdzanDefault: Boolean,
        hasDownloadedAdzanShubuh: Boolean
    ) {
        val firebaseAnalytics = getFirebaseAnalytics()
        val bundle = Bundle().apply {
            putLong("duration", duration)
            putBoolean("adzan_downloaded", hasDownloadedAdzanDefault)
            putBoolean("adzan_shubuh_downloaded", hasDownloadedAdzanShubuh)
        }

        firebaseAnalytics.logEvent("success_downloading_adzan", bundle)
    }

    /**
     * Compares today's "dd-MM-yy" string with the stored one, so if widgetLastTracked is already
     * "07-03-24" on that date the method returns before logging anything.
     */
    fun logHorizontalWidgetUpdate() {
        val currentDate = getSimpleDate()
        val dateUpdated = AppSettings.widgetLastTracked

        if (currentDate == dateUpdated) return

        getFirebaseAnalytics().logEvent("update_horizontal_widget", null)
        logAppActivated("update_horizontal_widget")
        // Storing the date after logging is what keeps later calls on the same date silent,
        // including calls to logVerticalWidgetUpdate.
        AppSettings.widgetLastTracked = getSimpleDate()
    }

    /**
     * Uses the same stored date as the horizontal widget, so once either widget logs on a date,
     * both stay silent until the date string changes.
     */
    fun logVerticalWidgetUpdate() {
        val currentDate = getSimpleDate()
        val dateUpdated = AppSettings.widgetLastTracked

        if (currentDate == dateUpdated) return

        getFirebaseAnalytics().logEvent("update_vertical_widget", null)
        logAppActivated("update_vertical_widget")
        AppSettings.widgetLastTracked = getSimpleDate()
    }

    /**
     * The alarm-mode flag is sent as a string, and the referrer names the screen or control that
     * changed it.
     */
    fun logAlarmModeChange(isAlarmMode: Boolean, referrer: String) {
        val firebaseAnalytics = getFirebaseAnalytics()
        val bundle = Bundle().apply {
            putString("active", isAlarmMode.toString())
            putString("referrer", referrer)
        }

        firebaseAnalytics.logEvent("activate_alarm_mode", bundle)
    }

    /**
     * The referrer is fixed to "settings", so every call is reported as coming from there.
     */
    fun logAutoDetectChange(isSet: Boolean) {
        val firebaseAnalytics = getFirebaseAnalytics()
        val bundle = Bundle().apply {
            putString("referrer", "settings")
            putString("enabled", isSet.toString())
        }

        firebaseAnalytics.logEvent("change_auto_detect", bundle)
    }

    /**
     * Period and type are joined by a space, so period "p" with type "t" sends "p t".
     */
    fun logNotifTypeChange(period: String, type: String) {
        val firebaseAnalytics = getFirebaseAnalytics()
        val bundle = Bundle().apply {
            putString("period_type", "$period $type")
        }

        firebaseAnalytics.logEvent("change_notif_type", bundle)
    }

    /**
     * The time is appended as a plain number, so period "p" with 10 sends "p 10".
     */
    fun logPrenotifDistantChange(period: String, time: Long) {
        val firebaseAnalytics = getFirebaseAnalytics()
        val bundle = Bundle().apply {
            putString("period_distant", "$period $time")
        }

        firebaseAnalytics.logEvent("change_prenotif_distant", bundle)
    }

    fun logWidgetThemeChange(theme: String) {
        val firebaseAnalytics = getFirebaseAnalytics()
        val bundle = Bundle().apply {
            putString("theme", theme)
        }

        firebaseAnalytics.logEvent("change_widget_theme", bundle)
    }

    /**
     * The opacity value is sent unchanged under the key "transparency".
     */
    fun logWidgetTransparencyChange(opacity: Int) {
        val firebaseAnalytics = getFirebaseAnalytics()
        val bundle = Bundle().apply {
            putInt("transparency", opacity)
        }

        firebaseAnalytics.logEvent("change_widget_transparency", bundle)
    }

    /**
     * Records one choice as an event; unlike logRegion it leaves the user properties unchanged.
     */
    fun logLocationChoice(referrer: String, id: Int, province: String, city: String) {
        val firebaseAnalytics = getFirebaseAnalytics()
        val bundle = Bundle().apply {
            putString("referrer", referrer)
            putInt("region_id", id)
            putString("province", province)
            putString("city", city)
        }

        firebaseAnalytics.logEvent("choose_location", bundle)
    }

    fun logBlockedMessageClosed() {
        getFirebaseAnalytics().logEvent("close_blocked_message", null)
    }

    fun logDelayedMessageClosed() {
        getFirebaseAnalytics().logEvent("close_delayed_message", null)
    }

    fun logAdzanDownloadFailed(duration: Long) {
        val firebaseAnalytics = getFirebaseAnalytics()
        val bundle = Bundle().apply {
            putLong("duration", duration)
        }

        firebaseAnalytics.logEvent("failed_downloading_adzan", bundle)
    }

    fun logMosqueSearch() {
        getFirebaseAnalytics().logEvent("find_mosque_on_gmaps", null)
    }

    fun logBlockedMessageIgnored() {
        getFirebaseAnalytics().logEvent("ignore_blocked_message", null)
    }

    fun logDelayedMessageIgnored() {
        getFirebaseAnalytics().logEvent("ignore_delayed_message", null)
    }

    /**
     * The day correction is sent as a string, so a correction of -1 is sent as "-1".
     */
    fun logHijriModified(day: Int) {
        val firebaseAnalytics = getFirebaseAnalytics()
        val bundle = Bundle().apply {
            putString("day_correction", day.toString())
        }

        firebaseAnalytics.logEvent("modify_hijri", bundle)
    }

    /**
     * Each app open logs two events: "open_app" and an "app_activated" event with referrer
     * "open_app".
     */
    fun logAppOpened() {
        getFirebaseAnalytics().logEvent("open_app", null)
        logAppActivated("open_app")
    }

    fun logCalibrationHelpOpened(accuracy: Int) {
        val firebaseAnalytics = getFirebaseAnalytics()
        val bundle = Bundle().apply {
            putInt("accuracy", accuracy)
        }

        firebaseAnalytics.logEvent("open_callibration_help", bundle)
    }

    fun logDeveloperPageOpened() {
        getFirebaseAnalytics().logEvent("open_developer_page", null)
    }

    fun logFaqOpened(referrer: String) {
        val firebaseAnalytics = getFirebaseAnalytics()
        val bundle = Bundle().apply {
            putString("referrer", referrer)
        }

        firebaseAnalytics.logEvent("open_faq", bundle)
    }

    fun logLocationPickerOpened(referrer: String) {
        val firebaseAnalytics = getFirebaseAnalytics()
        val bundle = Bundle().apply {
            putString("referrer", referrer)
        }

        firebaseAnalytics.logEvent("open_location_picker", bundle)
    }

    fun logRateOpened() {
        logOpenPlaystore("rate")
    }

    fun logPreferenceOpened(referrer: String, period: String) {
        val firebaseAnalytics = getFirebaseAnalytics()
        val bundle = Bundle().apply {
            putString("period", period)
            putString("referrer", referrer)
        }

        firebaseAnalytics.logEvent("open_preference", bundle)
    }

    fun logWidgetSettingOpened() {
        getFirebaseAnalytics().logEvent("open_widget_setting", null)
    }

    /**
     * Public so other methods and callers can report activation; the referrer tells which entry
     * point made the app active.
     */
    fun logAppActivated(referrer: String) {
        val firebaseAnalytics = getFirebaseAnalytics()
        val bundle = Bundle().apply {
            putString("referrer", referrer)
        }

        firebaseAnalytics.logEvent("app_activated", bundle)
    }

    fun logNotificationBlocked() {
        getFirebaseAnalytics().logEvent("notification_bloced", null)
    }
}
