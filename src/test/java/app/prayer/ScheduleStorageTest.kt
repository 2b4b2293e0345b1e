/*
 * Tests how schedule rows reach and leave the Room database. It covers downloadRegion against
 * TestApp's host, the ScheduleLoader reads, expiry, the setting DAO, and migration of a version-2
 * file. download and count turn callback and background-thread work into plain values the
 * assertions can use.
 */
package app.prayer

import android.database.sqlite.SQLiteDatabase
import app.location.RemoteData
import app.period.City
import com.velmerex.usholli.UsholliApplication
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import preferences.AppSettings
import testing.TestApp
import testing.TestApp.offMain
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class ScheduleStorageTest {
    @Before fun setUp() = TestApp.start()
    @After fun tearDown() = TestApp.stop()

    /**
     * Blocks the test until downloadRegion's callback delivers its success flag.
     */
    private fun download(region: City): Boolean {
        var result: Boolean? = null
        RemoteData.downloadRegion(region) { result = it }
        TestApp.settle { result != null }
        // settle returns only after the callback has set result.
        return result!!
    }

    /**
     * Runs a single-value SQL query off the main thread and returns the first column of the first
     * row.
     */
    private fun count(sql: String) = offMain {
        AppSettings.getDatabase().openHelper.readableDatabase.query(sql).use { it.moveToFirst(); it.getInt(0) }
    }

    @Test
    fun aDownloadedRegionStoresItsYearAndTheLoaderReadsTodayAndTomorrow() {
        // A successful download also stores the region id and city in AppSettings.
        assertEquals(true, download(TestApp.bandung))

        assertEquals(3, AppSettings.regionId)
        assertEquals("Kota Bandung", AppSettings.city)
        val today = LocalDate.now()
        // Every day of the current year is stored for the region, so 365 or 366 rows.
        assertEquals(today.lengthOfYear(), count("SELECT COUNT(*) FROM schedule WHERE region_id = 3 AND year = ${today.year}"))
        // The loader returns today first and tomorrow second. Each row is compared with what the
        // host serves for that day.
        val rows = offMain { ScheduleLoader.loadTodayAndTomorrow(AppSettings.getDatabase().prayerTimeDao(), 3) }
        listOf(today, today.plusDays(1)).forEachIndexed { i, day ->
            val served = TestApp.host!!.daySchedule(TestApp.bandung, day)
            assertEquals(day.dayOfMonth, rows[i].day)
            assertEquals(served.shubuh.hour to served.shubuh.minute, rows[i].shubuhHour to rows[i].shubuhMinute)
            assertEquals(served.maghrib.hour to served.maghrib.minute, rows[i].getPeriodTimes(app.period.MaghribPeriod))
        }
    }

    @Test
    fun aRegionTheHostDoesNotHaveFailsAndStoresNothing() {
        TestApp.storeRegion()

        // An id the host lacks makes the callback report false.
        assertFalse(download(City(999, "Nowhere", "Nowhere", 100.0, 0.0)))

        // The failed download writes no rows and leaves the stored region at 3.
        assertEquals(0, count("SELECT COUNT(*) FROM schedule"))
        assertEquals(3, AppSettings.regionId)
    }

    @Test
    fun expiredDaysGoButTheDaysTheLoadersReadStay() {
        // Five days are stored, from three days ago to tomorrow. deleteExpired leaves three of
        // them, which are exactly what loadYesterdayToTomorrow returns.
        TestApp.storeDays(offsets = -3..1)
        offMain { AppSettings.getDatabase().prayerTimeDao().deleteExpired() }
        assertEquals(3, count("SELECT COUNT(*) FROM schedule"))
        assertEquals(3, offMain { ScheduleLoader.loadYesterdayToTomorrow(3) }.size)
    }

    @Test
    fun aPeriodSettingIsInsertedThenUpdated() {
        val dao = offMain { AppSettings.getDatabase().settingDao() }
        // update on a period with no row inserts it.
        offMain { dao.update(Setting("ashar", "takbir", 300000L)) }
        assertEquals("takbir", offMain { dao.getSetting("ashar") }.single().notifType)

        // A second update replaces the row for the same period id.
        offMain { dao.update(Setting("ashar", "ringtone", 0L, "content://ringtone/1?title=Dering")) }
        val stored = offMain { dao.getSetting("ashar") }.single()
        // The ringtone's title comes from the uri's title query, and a prenotif distance of 0
        // gives "Tanpa Pengingat".
        assertEquals("Ringtone (Dering)", stored.displayName)
        assertEquals("Tanpa Pengingat", stored.prenotifLabel)
        // A period never stored gives an empty list, not a default setting.
        assertEquals(emptyList<Setting>(), offMain { dao.getSetting("isya") })
    }

    @Test
    fun migrationFromVersionTwoKeepsTheStoredRegionsRows() {
        // The file is created at the path the database opens, before anything in the test opens
        // it.
        val file = UsholliApplication.app.getDatabasePath("usholli_db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE `schedule` (`province` TEXT NOT NULL, `city` TEXT NOT NULL, `year` INTEGER NOT NULL, `month` INTEGER NOT NULL, `date` INTEGER NOT NULL, `imsak_hour` INTEGER NOT NULL, `imsak_minute` INTEGER NOT NULL, `shubuh_hour` INTEGER NOT NULL, `shubuh_minute` INTEGER NOT NULL, `rise_hour` INTEGER NOT NULL, `rise_minute` INTEGER NOT NULL, `dhuha_hour` INTEGER NOT NULL, `dhuha_minute` INTEGER NOT NULL, `dhuhur_hour` INTEGER NOT NULL, `dhuhur_minute` INTEGER NOT NULL, `ashar_hour` INTEGER NOT NULL, `ashar_minute` INTEGER NOT NULL, `maghrib_hour` INTEGER NOT NULL, `maghrib_minute` INTEGER NOT NULL, `isya_hour` INTEGER NOT NULL, `isya_minute` INTEGER NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)")
            db.execSQL("CREATE TABLE `setting` (`period_id` TEXT NOT NULL, `notif_type` TEXT NOT NULL, `prenotif_distant` INTEGER NOT NULL, PRIMARY KEY(`period_id`))")
            db.execSQL("CREATE TABLE `mosque` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `vicinity` TEXT NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `user_latitude` REAL NOT NULL, `user_longitude` REAL NOT NULL, `timestamp` INTEGER NOT NULL, PRIMARY KEY(`id`))")
            // Two identical Bandung rows and one Malang row are inserted, all for the same date.
            listOf("jawa barat" to "kota bandung", "jawa barat" to "kota bandung", "jawa timur" to "kota malang").forEach { (province, city) ->
                db.execSQL("INSERT INTO schedule VALUES (?, ?, 2026, 1, 1, 4, 20, 4, 30, 5, 45, 6, 10, 11, 50, 15, 10, 17, 55, 19, 5, NULL)", arrayOf(province, city))
            }
            // Marking the file as version 2 makes the next open run the migration.
            db.version = 2
        }
        // Migration matches rows against this stored province and lower-case city.
        AppSettings.province = "Jawa Barat"
        AppSettings.city = "kota bandung"

        // count opens the database, which runs the migration. Both Bandung rows get region_id 3
        // and the Malang row is gone.
        assertEquals(2, count("SELECT COUNT(*) FROM schedule WHERE region_id = 3"))
        assertEquals(2, count("SELECT COUNT(*) FROM schedule"))
        // Migration also stores the region id and rewrites the city in title case.
        assertEquals(3, AppSettings.regionId)
        assertEquals("Kota Bandung", AppSettings.city)
    }
}
