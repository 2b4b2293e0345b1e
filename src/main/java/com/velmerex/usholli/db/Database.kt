/*
 * A Room database that exposes the prayer-time and notification-setting DAOs, plus schema
 * migrations from version 1 to 4. Each migration runs raw SQL on the open database. The 2→3
 * migration also reads AppSettings and the list from loadRegions, and rewrites the stored region
 * id, province and city so the settings match what remains in the schedule table.
 */
package com.velmerex.usholli.db

import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import preferences.AppSettings
import app.core.loadRegions
import app.prayer.NotificationSettingDao
import app.prayer.PrayerTimeDao
import java.util.Locale

abstract class Database : RoomDatabase() {
    abstract fun prayerTimeDao(): PrayerTimeDao
    abstract fun settingDao(): NotificationSettingDao

    companion object {
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // IF NOT EXISTS lets this run without error when the mosque table is already
                // present.
                database.execSQL(
                    "CREATE TABLE IF NOT EXISTS `mosque` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `vicinity` TEXT NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `user_latitude` REAL NOT NULL, `user_longitude` REAL NOT NULL, `timestamp` INTEGER NOT NULL, PRIMARY KEY(`id`))"
                )
            }
        }

        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Existing rows get region_id 0 from the default until the update below sets it.
                database.execSQL(
                    "ALTER TABLE `schedule` ADD COLUMN `region_id` INTEGER NOT NULL DEFAULT 0"
                )

                // Matches the saved province and city case-insensitively; the first match wins.
                val region = loadRegions().find { region ->
                    region.province.equals(
                        AppSettings.province,
                        ignoreCase = true
                    ) && region.city.equals(AppSettings.city, ignoreCase = true)
                }

                if (region != null) {
                    // The WHERE clause compares against the lowercased settings, so only rows
                    // stored in lowercase get the id. Unmatched rows keep 0 and are removed by the
                    // delete that follows.
                    database.execSQL(
                        "UPDATE `schedule` SET `region_id` = ? WHERE `province` = ? AND `city` = ?",
                        arrayOf<Any?>(
                            region.id,
                            AppSettings.province.lowercase(
                                Locale.ROOT
                            ),
                            AppSettings.city.lowercase(Locale.ROOT)
                        )
                    )

                    // Hapus jadwal lain
                    database.execSQL(
                        "DELETE FROM `schedule` WHERE `region_id` <> ${region.id}"
                    )

                    // Update setting
                    AppSettings.regionId = region.id
                    // The settings take the region's own spelling, replacing the saved values that
                    // matched only case-insensitively.
                    AppSettings.province = region.province
                    AppSettings.city = region.city
                } else {
                    // With no matching region, every schedule row is dropped and the location
                    // settings are cleared to id 0 and empty names.
                    database.execSQL(
                        "DELETE FROM schedule"
                    )

                    AppSettings.regionId = 0
                    AppSettings.province = ""
                    AppSettings.city = ""
                }
            }
        }

        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // The new column is nullable and has no default, so existing setting rows read
                // null.
                database.execSQL("ALTER TABLE setting ADD COLUMN notif_url TEXT")
            }
        }
    }
}
