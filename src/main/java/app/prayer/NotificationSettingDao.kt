package app.prayer

/**
 * Access to the setting table; SettingDao_Impl implements it.
 */
interface NotificationSettingDao {
    /**
     * Empty, not null, when the period has no stored setting.
     */
    fun getSetting(periodId: String): List<Setting>

    /**
     * Stores [setting], inserting its row when the period has none yet.
     */
    fun update(setting: Setting)
}
