/*
 * Exposes app settings as properties stored in one SharedPreferences file, each delegating to an
 * AppPreference whose default value also fixes the stored type. Reading a property goes to
 * SharedPreferences through the delegate, and assigning one writes it back. getDatabase builds the
 * app's Room database with its migrations.
 */
package preferences

import androidx.room.Room
import app.core.context
import com.velmerex.usholli.db.Database

object AppSettings {

    /**
     * A regionId of 0 means no region has been chosen, and hasRegion depends on that.
     */
    private val regionIdPref = AppPreference("regionId", 0)
    private val provincePref = AppPreference("province", "")
    private val cityPref = AppPreference("city", "")
    private val imsakShownPref = AppPreference("imsakShown", true)
    private val riseShownPref = AppPreference("riseShown", true)
    private val dhuhaShownPref = AppPreference("dhuhaShown", true)
    private val autoDetectLocationPref = AppPreference("autoDetectLocation", false)
    /**
     * Until it is first written, reading this gives 1.
     */
    private val scheduleVersionPref = AppPreference("scheduleVersion", 1)
    private val hijriCorrectionPref = AppPreference("hijriCorrection", 0)
    private val alarmModePref = AppPreference("alarmMode", false)
    private val lastNotificationHashPref = AppPreference("lastNotificationHash", "")
    private val dontShowBlockerWarningPref = AppPreference("dontShowBlockerWarning", false)
    private val dontShowDelayWarningPref = AppPreference("dontShowDelayWarning", false)
    private val widgetTransparencyPref = AppPreference("widgetTransparency", 0)
    private val widgetHijriShownPref = AppPreference("widgetHijriShown", true)
    private val widgetLastTrackedPref = AppPreference("widgetLastTracked", "")
    private val widgetThemePref = AppPreference("widgetTheme", "light")
    private val adzanNotificationUrlPref = AppPreference("adzanNotificationUrl", "")
    private val adzanShubuhNotificationUrlPref = AppPreference("adzanShubuhNotificationUrl", "")

    // Region
    var regionId by regionIdPref
    /**
     * No value is cached here: each access calls readPreference or writePreference on the
     * delegate.
     */
    var province by provincePref
    var city by cityPref
    var imsakShown by imsakShownPref
    var riseShown by riseShownPref
    var dhuhaShown by dhuhaShownPref
    var autoDetectLocation by autoDetectLocationPref
    var scheduleVersion by scheduleVersionPref
    var hijriCorrection by hijriCorrectionPref

    // Notification
    var alarmMode by alarmModePref
    var lastNotificationHash by lastNotificationHashPref

    // Dialog
    var dontShowBlockerWarning by dontShowBlockerWarningPref
    var dontShowDelayWarning by dontShowDelayWarningPref

    // Widget
    var widgetTransparency by widgetTransparencyPref
    var widgetHijriShown by widgetHijriShownPref
    var widgetLastTracked by widgetLastTrackedPref
    var widgetTheme by widgetThemePref

    var adzanNotificationUrl by adzanNotificationUrlPref
    var adzanShubuhNotificationUrl by adzanShubuhNotificationUrlPref

    /**
     * True only once a nonzero region id has been stored.
     */
    fun hasRegion(): Boolean {
        return regionId != 0
    }

    /**
     * Each call builds a new Database instance. The listed migrations cover upgrades from versions
     * 1, 2 and 3 up to 4.
     */
    fun getDatabase(): Database {
        return Room.databaseBuilder(context, Database::class.java, "usholli_db")
            .addMigrations(
                Database.MIGRATION_1_2,
                Database.MIGRATION_2_3,
                Database.MIGRATION_3_4
            )
            .build()
    }

    /**
     * The file name is fixed, so every AppSettings key shares "usholli_app_preferences" and keys
     * must not repeat within it.
     */
    class AppPreference<T>(key: String, default: T) :
        PreferenceDelegate<T>("usholli_app_preferences", key, default)

}
