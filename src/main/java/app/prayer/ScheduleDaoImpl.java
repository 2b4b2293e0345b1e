/*
 * Room-backed store for daily prayer schedule rows in the schedule table. Inserts go through a
 * prebuilt INSERT OR REPLACE adapter, and each delete runs in its own transaction. Each of the
 * three readers builds a RoomSQLiteQuery, opens a cursor with DBUtil.query and maps every row to a
 * PrayerTime by column name. Every public method first calls assertNotSuspendingTransaction, and
 * every pooled query or shared statement it acquires is released in a finally block. Dates are
 * stored as separate year, month and date integers, which deleteExpired folds into a single number
 * for comparison.
 */
package app.prayer;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Calendar;

/**
 * Implements PrayerTimeDao against one RoomDatabase and caches no rows, so every read goes to the
 * database.
 */
public final class ScheduleDaoImpl implements PrayerTimeDao {
    
    /**
     * Source of the transactions, compiled statements and cursors used by every method; set once
     * by the constructor.
     */
    private final RoomDatabase database;

    /**
     * Its insert runs the INSERT from createQuery once for each list element, and bind fills all
     * 23 placeholders from one PrayerTime.
     */
    private final EntityInsertionAdapter<PrayerTime> insertionAdapter;

    /**
     * Reusable DELETE for clear. Every acquire must be paired with a release so the statement can
     * be handed out again.
     */
    private final SharedSQLiteStatement deleteAdapter;

    /**
     * Empty because every column here is bound and read as a plain int, long or string.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    /**
     * Writes the whole list inside one transaction. If any row throws, setTransactionSuccessful is
     * never reached, so endTransaction rolls back and nothing from the list is kept; an empty list
     * commits no change. A row that conflicts with an existing key replaces that row instead of
     * making the insert fail, because of INSERT OR REPLACE.
     */
    @Override
    public void insertAll(List<PrayerTime> times) {
        // Room throws here when the call comes from inside a suspending transaction's context; the
        // check runs before any transaction is opened.
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();

        try {
            this.insertionAdapter.insert(times);
            // The last step inside try, reached only after every row was written; without this
            // mark endTransaction would roll the inserts back.
            this.database.setTransactionSuccessful();
        } finally {
            // In finally so the transaction is closed on success and on exception, leaving the
            // database open to the next caller.
            this.database.endTransaction();
        }
    }

    @Override
    public List<PrayerTime> getPrayerTimes(int regionId, int year, int month, int date) {
        // The second argument, 4, is the number of bind slots. They are filled 1 to 4 in
        // placeholder order: region, year, month, date.
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM schedule WHERE region_id = ? AND year = ? AND month = ? AND date = ? LIMIT 1", 4);
        statement.bindLong(1, regionId);
        statement.bindLong(2, year);
        statement.bindLong(3, month);
        statement.bindLong(4, date);
        // The same context check as in insertAll, made after binding and before the cursor is
        // opened.
        this.database.assertNotSuspendingTransaction();
        // false tells DBUtil not to copy the cursor into memory, and null means no cancellation
        // signal. This method owns the cursor and must close it.
        Cursor cursor = DBUtil.query(this.database, statement, false, null);

        List<PrayerTime> prayerTimes;
        try {
            // Every index is looked up by name once, before the loop, so the mapping does not
            // depend on the table's column order. A missing column makes getColumnIndexOrThrow
            // throw IllegalArgumentException inside try, so the cursor is still closed.
            int regionIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "region_id");
            int provinceColumn = CursorUtil.getColumnIndexOrThrow(cursor, "province");
            int cityColumn = CursorUtil.getColumnIndexOrThrow(cursor, "city");
            int yearColumn = CursorUtil.getColumnIndexOrThrow(cursor, "year");
            int monthColumn = CursorUtil.getColumnIndexOrThrow(cursor, "month");
            int dateColumn = CursorUtil.getColumnIndexOrThrow(cursor, "date");
            int imsakHourColumn = CursorUtil.getColumnIndexOrThrow(cursor, "imsak_hour");
            int imsakMinuteColumn = CursorUtil.getColumnIndexOrThrow(cursor, "imsak_minute");
            int shubuhHourColumn = CursorUtil.getColumnIndexOrThrow(cursor, "shubuh_hour");
            int shubuhMinuteColumn = CursorUtil.getColumnIndexOrThrow(cursor, "shubuh_minute");
            int riseHourColumn = CursorUtil.getColumnIndexOrThrow(cursor, "rise_hour");
            int riseMinuteColumn = CursorUtil.getColumnIndexOrThrow(cursor, "rise_minute");
            int dhuhaHourColumn = CursorUtil.getColumnIndexOrThrow(cursor, "dhuha_hour");
            int dhuhaMinuteColumn = CursorUtil.getColumnIndexOrThrow(cursor, "dhuha_minute");
            int dhuhurHourColumn = CursorUtil.getColumnIndexOrThrow(cursor, "dhuhur_hour");
            int dhuhurMinuteColumn = CursorUtil.getColumnIndexOrThrow(cursor, "dhuhur_minute");
            int asharHourColumn = CursorUtil.getColumnIndexOrThrow(cursor, "ashar_hour");
            int asharMinuteColumn = CursorUtil.getColumnIndexOrThrow(cursor, "ashar_minute");
            int maghribHourColumn = CursorUtil.getColumnIndexOrThrow(cursor, "maghrib_hour");
            int maghribMinuteColumn = CursorUtil.getColumnIndexOrThrow(cursor, "maghrib_minute");
            int isyaHourColumn = CursorUtil.getColumnIndexOrThrow(cursor, "isya_hour");
            int isyaMinuteColumn = CursorUtil.getColumnIndexOrThrow(cursor, "isya_minute");
            // id is not a constructor argument, so its index is kept for the setId call after each
            // object is built.
            int idColumn = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            // getCount sizes the list before the loop; with LIMIT 1 it is 0 or 1.
            prayerTimes = new ArrayList<>(cursor.getCount());

            while(cursor.moveToNext()) {
                int rowRegionId = cursor.getInt(regionIdColumn);
                String province;
                // province and city may be SQL NULL. isNull is checked first so that NULL reaches
                // PrayerTime as a Java null.
                if (cursor.isNull(provinceColumn)) {
                    province = null;
                } else {
                    province = cursor.getString(provinceColumn);
                }

                String city;
                if (cursor.isNull(cityColumn)) {
                    city = null;
                } else {
                    city = cursor.getString(cityColumn);
                }

                // The three date parts and the eight hour/minute pairs are read as ints in the
                // same order the constructor takes them.
                int rowYear = cursor.getInt(yearColumn);
                int rowMonth = cursor.getInt(monthColumn);
                int rowDate = cursor.getInt(dateColumn);
                int imsakHour = cursor.getInt(imsakHourColumn);
                int imsakMinute = cursor.getInt(imsakMinuteColumn);
                int shubuhHour = cursor.getInt(shubuhHourColumn);
                int shubuhMinute = cursor.getInt(shubuhMinuteColumn);
                int riseHour = cursor.getInt(riseHourColumn);
                int riseMinute = cursor.getInt(riseMinuteColumn);
                int dhuhaHour = cursor.getInt(dhuhaHourColumn);
                int dhuhaMinute = cursor.getInt(dhuhaMinuteColumn);
                int dhuhurHour = cursor.getInt(dhuhurHourColumn);
                int dhuhurMinute = cursor.getInt(dhuhurMinuteColumn);
                int asharHour = cursor.getInt(asharHourColumn);
                int asharMinute = cursor.getInt(asharMinuteColumn);
                int maghribHour = cursor.getInt(maghribHourColumn);
                int maghribMinute = cursor.getInt(maghribMinuteColumn);
                int isyaHour = cursor.getInt(isyaHourColumn);
                int isyaMinute = cursor.getInt(isyaMinuteColumn);
                // Argument order must match the PrayerTime constructor: region, province, city,
                // year, month, date, then each prayer's hour before its minute, from imsak to
                // isya. Swapping two int columns here would still compile and would build objects
                // with the wrong times.
                PrayerTime prayerTime = new PrayerTime(rowRegionId, province, city, rowYear, rowMonth, rowDate, imsakHour, imsakMinute, shubuhHour, shubuhMinute, riseHour, riseMinute, dhuhaHour, dhuhaMinute, dhuhurHour, dhuhurMinute, asharHour, asharMinute, maghribHour, maghribMinute, isyaHour, isyaMinute);
                // Set after construction and read as a long, matching the id bound with bindLong
                // on insert.
                prayerTime.setId(cursor.getLong(idColumn));
                prayerTimes.add(prayerTime);
            }
        } finally {
            // close and release run even when mapping throws, which returns the pooled
            // RoomSQLiteQuery for reuse; statement must not be touched after release.
            cursor.close();
            statement.release();
        }

        return prayerTimes;
    }

    @Override
    public void clear() {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement stmt = this.deleteAdapter.acquire();
        this.database.beginTransaction();

        try {
            // The count of deleted rows returned here is not used.
            stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            // Release comes after endTransaction in finally, so the shared statement goes back to
            // the adapter even when the delete throws.
            this.deleteAdapter.release(stmt);
        }
    }

    @Override
    public void deleteExpired() {
        Calendar yesterday = Calendar.getInstance();
        // Calendar.add carries across month and year boundaries, so on the first day of a month
        // this gives the last day of the previous month, in the default time zone.
        yesterday.add(Calendar.DATE, -1);
        this.database.assertNotSuspendingTransaction();
        // Compiled fresh on every call, not pooled. The SQL applies the same encoding to each
        // row's year, month and date columns.
        SupportSQLiteStatement stmt = this.database.compileStatement("DELETE FROM schedule WHERE year * 10000 + month * 100 + date < ?");
        // Calendar.MONTH counts from 0, hence the +1. Rows compare correctly only if their month
        // column counts from 1, as this value does. For example, yesterday in the fourth month on
        // day 9 binds year * 10000 + 409.
        stmt.bindLong(1, yesterday.get(Calendar.YEAR) * 10000 + (yesterday.get(Calendar.MONTH) + 1) * 100 + yesterday.get(Calendar.DAY_OF_MONTH));
        // Opened after binding. The delete either commits as a whole or, on exception, is rolled
        // back by endTransaction.
        this.database.beginTransaction();

        try {
            stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public List<PrayerTime> getAll() {
        // 0 bind slots, since this SQL has no placeholders.
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM schedule LIMIT 1", 0);
        this.database.assertNotSuspendingTransaction();
        // The cursor is opened the same way as in the other readers: not copied into memory, with
        // no cancellation signal.
        Cursor cursor = DBUtil.query(this.database, statement, false, null);

        List<PrayerTime> prayerTimes;
        try {
            int regionIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "region_id");
            int provinceColumn = CursorUtil.getColumnIndexOrThrow(cursor, "province");
            int cityColumn = CursorUtil.getColumnIndexOrThrow(cursor, "city");
            int yearColumn = CursorUtil.getColumnIndexOrThrow(cursor, "year");
            int monthColumn = CursorUtil.getColumnIndexOrThrow(cursor, "month");
            int dateColumn = CursorUtil.getColumnIndexOrThrow(cursor, "date");
            int imsakHourColumn = CursorUtil.getColumnIndexOrThrow(cursor, "imsak_hour");
            int imsakMinuteColumn = CursorUtil.getColumnIndexOrThrow(cursor, "imsak_minute");
            int shubuhHourColumn = CursorUtil.getColumnIndexOrThrow(cursor, "shubuh_hour");
            int shubuhMinuteColumn = CursorUtil.getColumnIndexOrThrow(cursor, "shubuh_minute");
            int riseHourColumn = CursorUtil.getColumnIndexOrThrow(cursor, "rise_hour");
            int riseMinuteColumn = CursorUtil.getColumnIndexOrThrow(cursor, "rise_minute");
            int dhuhaHourColumn = CursorUtil.getColumnIndexOrThrow(cursor, "dhuha_hour");
            int dhuhaMinuteColumn = CursorUtil.getColumnIndexOrThrow(cursor, "dhuha_minute");
            int dhuhurHourColumn = CursorUtil.getColumnIndexOrThrow(cursor, "dhuhur_hour");
            int dhuhurMinuteColumn = CursorUtil.getColumnIndexOrThrow(cursor, "dhuhur_minute");
            int asharHourColumn = CursorUtil.getColumnIndexOrThrow(cursor, "ashar_hour");
            int asharMinuteColumn = CursorUtil.getColumnIndexOrThrow(cursor, "ashar_minute");
            int maghribHourColumn = CursorUtil.getColumnIndexOrThrow(cursor, "maghrib_hour");
            int maghribMinuteColumn = CursorUtil.getColumnIndexOrThrow(cursor, "maghrib_minute");
            int isyaHourColumn = CursorUtil.getColumnIndexOrThrow(cursor, "isya_hour");
            int isyaMinuteColumn = CursorUtil.getColumnIndexOrThrow(cursor, "isya_minute");
            int idColumn = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            // Sized from the cursor's row count, so the list need not grow during the loop.
            prayerTimes = new ArrayList<>(cursor.getCount());

            while(cursor.moveToNext()) {
                int rowRegionId = cursor.getInt(regionIdColumn);
                String province;
                if (cursor.isNull(provinceColumn)) {
                    province = null;
                } else {
                    province = cursor.getString(provinceColumn);
                }

                String city;
                if (cursor.isNull(cityColumn)) {
                    city = null;
                } else {
                    city = cursor.getString(cityColumn);
                }

                int rowYear = cursor.getInt(yearColumn);
                int rowMonth = cursor.getInt(monthColumn);
                int rowDate = cursor.getInt(dateColumn);
                int imsakHour = cursor.getInt(imsakHourColumn);
                int imsakMinute = cursor.getInt(imsakMinuteColumn);
                int shubuhHour = cursor.getInt(shubuhHourColumn);
                int shubuhMinute = cursor.getInt(shubuhMinuteColumn);
                int riseHour = cursor.getInt(riseHourColumn);
                int riseMinute = cursor.getInt(riseMinuteColumn);
                int dhuhaHour = cursor.getInt(dhuhaHourColumn);
                int dhuhaMinute = cursor.getInt(dhuhaMinuteColumn);
                int dhuhurHour = cursor.getInt(dhuhurHourColumn);
                int dhuhurMinute = cursor.getInt(dhuhurMinuteColumn);
                int asharHour = cursor.getInt(asharHourColumn);
                int asharMinute = cursor.getInt(asharMinuteColumn);
                int maghribHour = cursor.getInt(maghribHourColumn);
                int maghribMinute = cursor.getInt(maghribMinuteColumn);
                int isyaHour = cursor.getInt(isyaHourColumn);
                int isyaMinute = cursor.getInt(isyaMinuteColumn);
                PrayerTime prayerTime = new PrayerTime(rowRegionId, province, city, rowYear, rowMonth, rowDate, imsakHour, imsakMinute, shubuhHour, shubuhMinute, riseHour, riseMinute, dhuhaHour, dhuhaMinute, dhuhurHour, dhuhurMinute, asharHour, asharMinute, maghribHour, maghribMinute, isyaHour, isyaMinute);
                // As in the other readers, id is the one column not passed to the constructor.
                prayerTime.setId(cursor.getLong(idColumn));
                prayerTimes.add(prayerTime);
            }
        } finally {
            // Runs on normal and on exceptional exit, so neither the cursor nor the pooled query
            // leaks.
            cursor.close();
            statement.release();
        }

        return prayerTimes;
    }

    @Override
    public List<PrayerTime> getPrayerTimesForYear(int regionId, int year) {
        // Every stored day of the region and year.
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM schedule WHERE region_id = ? AND year = ?", 2);
        // Slot 1 is region_id and slot 2 is year, matching the bind count of 2 given to acquire.
        statement.bindLong(1, regionId);
        statement.bindLong(2, year);
        this.database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(this.database, statement, false, null);

        List<PrayerTime> prayerTimes;
        try {
            int regionIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "region_id");
            int provinceColumn = CursorUtil.getColumnIndexOrThrow(cursor, "province");
            int cityColumn = CursorUtil.getColumnIndexOrThrow(cursor, "city");
            int yearColumn = CursorUtil.getColumnIndexOrThrow(cursor, "year");
            int monthColumn = CursorUtil.getColumnIndexOrThrow(cursor, "month");
            int dateColumn = CursorUtil.getColumnIndexOrThrow(cursor, "date");
            int imsakHourColumn = CursorUtil.getColumnIndexOrThrow(cursor, "imsak_hour");
            int imsakMinuteColumn = CursorUtil.getColumnIndexOrThrow(cursor, "imsak_minute");
            int shubuhHourColumn = CursorUtil.getColumnIndexOrThrow(cursor, "shubuh_hour");
            int shubuhMinuteColumn = CursorUtil.getColumnIndexOrThrow(cursor, "shubuh_minute");
            int riseHourColumn = CursorUtil.getColumnIndexOrThrow(cursor, "rise_hour");
            int riseMinuteColumn = CursorUtil.getColumnIndexOrThrow(cursor, "rise_minute");
            int dhuhaHourColumn = CursorUtil.getColumnIndexOrThrow(cursor, "dhuha_hour");
            int dhuhaMinuteColumn = CursorUtil.getColumnIndexOrThrow(cursor, "dhuha_minute");
            int dhuhurHourColumn = CursorUtil.getColumnIndexOrThrow(cursor, "dhuhur_hour");
            int dhuhurMinuteColumn = CursorUtil.getColumnIndexOrThrow(cursor, "dhuhur_minute");
            int asharHourColumn = CursorUtil.getColumnIndexOrThrow(cursor, "ashar_hour");
            int asharMinuteColumn = CursorUtil.getColumnIndexOrThrow(cursor, "ashar_minute");
            int maghribHourColumn = CursorUtil.getColumnIndexOrThrow(cursor, "maghrib_hour");
            int maghribMinuteColumn = CursorUtil.getColumnIndexOrThrow(cursor, "maghrib_minute");
            int isyaHourColumn = CursorUtil.getColumnIndexOrThrow(cursor, "isya_hour");
            int isyaMinuteColumn = CursorUtil.getColumnIndexOrThrow(cursor, "isya_minute");
            int idColumn = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            // Sized from getCount before the loop, which matters more here than in the single-row
            // lookup.
            prayerTimes = new ArrayList<>(cursor.getCount());

            while(cursor.moveToNext()) {
                int rowRegionId = cursor.getInt(regionIdColumn);
                String province;
                if (cursor.isNull(provinceColumn)) {
                    province = null;
                } else {
                    province = cursor.getString(provinceColumn);
                }

                String city;
                if (cursor.isNull(cityColumn)) {
                    city = null;
                } else {
                    city = cursor.getString(cityColumn);
                }

                int rowYear = cursor.getInt(yearColumn);
                int rowMonth = cursor.getInt(monthColumn);
                int rowDate = cursor.getInt(dateColumn);
                int imsakHour = cursor.getInt(imsakHourColumn);
                int imsakMinute = cursor.getInt(imsakMinuteColumn);
                int shubuhHour = cursor.getInt(shubuhHourColumn);
                int shubuhMinute = cursor.getInt(shubuhMinuteColumn);
                int riseHour = cursor.getInt(riseHourColumn);
                int riseMinute = cursor.getInt(riseMinuteColumn);
                int dhuhaHour = cursor.getInt(dhuhaHourColumn);
                int dhuhaMinute = cursor.getInt(dhuhaMinuteColumn);
                int dhuhurHour = cursor.getInt(dhuhurHourColumn);
                int dhuhurMinute = cursor.getInt(dhuhurMinuteColumn);
                int asharHour = cursor.getInt(asharHourColumn);
                int asharMinute = cursor.getInt(asharMinuteColumn);
                int maghribHour = cursor.getInt(maghribHourColumn);
                int maghribMinute = cursor.getInt(maghribMinuteColumn);
                int isyaHour = cursor.getInt(isyaHourColumn);
                int isyaMinute = cursor.getInt(isyaMinuteColumn);
                // Same constructor order as in getPrayerTimes; id again follows through setId.
                PrayerTime prayerTime = new PrayerTime(rowRegionId, province, city, rowYear, rowMonth, rowDate, imsakHour, imsakMinute, shubuhHour, shubuhMinute, riseHour, riseMinute, dhuhaHour, dhuhaMinute, dhuhurHour, dhuhurMinute, asharHour, asharMinute, maghribHour, maghribMinute, isyaHour, isyaMinute);
                prayerTime.setId(cursor.getLong(idColumn));
                prayerTimes.add(prayerTime);
            }
        } finally {
            // The same cleanup as the other readers: cursor closed, pooled query released, even
            // when mapping throws.
            cursor.close();
            statement.release();
        }

        return prayerTimes;
    }

    /**
     * Builds both statement holders against the same database. Neither runs any SQL here; each
     * compiles the query from its createQuery when it is first acquired.
     */
    public ScheduleDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new EntityInsertionAdapter<PrayerTime>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, PrayerTime value) {
                statement.bindLong(1, value.getRegionId());
                // A null province or city is bound as SQL NULL, not as a string, which mirrors the
                // isNull checks on read.
                if (value.getProvince() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.getProvince());
                }

                if (value.getCity() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getCity());
                }

                statement.bindLong(4, value.getYear());
                statement.bindLong(5, value.getMonth());
                // The getter is getDay, but its value is stored in the date column.
                statement.bindLong(6, value.getDay());
                statement.bindLong(7, value.getImsakHour());
                statement.bindLong(8, value.getImsakMinute());
                statement.bindLong(9, value.getShubuhHour());
                statement.bindLong(10, value.getShubuhMinute());
                statement.bindLong(11, value.getRiseHour());
                statement.bindLong(12, value.getRiseMinute());
                statement.bindLong(13, value.getDhuhaHour());
                statement.bindLong(14, value.getDhuhaMinute());
                statement.bindLong(15, value.getDhuhurHour());
                statement.bindLong(16, value.getDhuhurMinute());
                statement.bindLong(17, value.getAsharHour());
                statement.bindLong(18, value.getAsharMinute());
                statement.bindLong(19, value.getMaghribHour());
                statement.bindLong(20, value.getMaghribMinute());
                statement.bindLong(21, value.getIsyaHour());
                statement.bindLong(22, value.getIsyaMinute());
                // Bound to the last placeholder, which createQuery wraps in nullif(?, 0), so an id
                // of 0 is written as NULL instead of 0.
                statement.bindLong(23, value.getId());
            }

            @Override
            public String createQuery() {
                // With INSERT OR REPLACE, a row that conflicts on a unique or primary key is
                // deleted and the new row inserted, instead of the insert failing.
                return "INSERT OR REPLACE INTO `schedule` (`region_id`,`province`,`city`,`year`,`month`,`date`,`imsak_hour`,`imsak_minute`,`shubuh_hour`,`shubuh_minute`,`rise_hour`,`rise_minute`,`dhuha_hour`,`dhuha_minute`,`dhuhur_hour`,`dhuhur_minute`,`ashar_hour`,`ashar_minute`,`maghrib_hour`,`maghrib_minute`,`isya_hour`,`isya_minute`,`id`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,nullif(?, 0))";
            }
        };
        // One compiled DELETE with no placeholders, shared by every call to clear.
        this.deleteAdapter = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // No WHERE clause, so every row in schedule is removed.
                return "DELETE FROM schedule";
            }
        };
    }
}
