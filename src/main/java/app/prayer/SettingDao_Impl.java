/*
 * Reads and writes setting rows for NotificationSettingDao callers. getSetting runs a one-argument
 * SELECT by period_id and builds a Setting from each cursor row, looking the columns up by name.
 * update writes through upsertAdapter inside a transaction. The adapter is built once in the
 * constructor from the given RoomDatabase, and its bind fills the four placeholders in the column
 * order of its INSERT OR REPLACE statement.
 */
package app.prayer;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Data access for the setting table, written in the same way as ScheduleDaoImpl.
 */
public final class SettingDao_Impl implements NotificationSettingDao {

    private final RoomDatabase database;

    private final EntityInsertionAdapter<Setting> upsertAdapter;

    /**
     * No type converters are needed: every column maps to a String or a long.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public List<Setting> getSetting(String periodId) {
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM setting WHERE period_id = ?", 1);
        statement.bindString(1, periodId);
        this.database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(this.database, statement, false, null);

        try {
            // A missing column throws here, and the finally block still closes the cursor and
            // releases the pooled statement.
            int periodIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "period_id");
            int notifTypeColumn = CursorUtil.getColumnIndexOrThrow(cursor, "notif_type");
            int prenotifDistantColumn = CursorUtil.getColumnIndexOrThrow(cursor, "prenotif_distant");
            int notifUrlColumn = CursorUtil.getColumnIndexOrThrow(cursor, "notif_url");
            // No matching row gives an empty list, not null.
            List<Setting> settings = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                settings.add(new Setting(
                        cursor.getString(periodIdColumn),
                        cursor.getString(notifTypeColumn),
                        cursor.getLong(prenotifDistantColumn),
                        cursor.isNull(notifUrlColumn) ? null : cursor.getString(notifUrlColumn)));
            }
            return settings;
        } finally {
            cursor.close();
            statement.release();
        }
    }

    @Override
    public void update(Setting setting) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // INSERT OR REPLACE on the period_id key updates an existing row and inserts a missing one.
            this.upsertAdapter.insert(setting);
            // Without this call, endTransaction rolls the insert back, so an exception from insert
            // leaves the table unchanged.
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    public SettingDao_Impl(RoomDatabase database) {
        this.database = database;
        this.upsertAdapter = new EntityInsertionAdapter<Setting>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, Setting value) {
                // Indexes 1 to 4 must follow the column list in createQuery; reordering only one
                // of the two would store values in the wrong columns.
                statement.bindString(1, value.getPeriodId());
                statement.bindString(2, value.getNotifType());
                statement.bindLong(3, value.getPrenotifDistant());
                // A null URL is bound as SQL NULL rather than passed to bindString.
                if (value.getNotifUrl() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.getNotifUrl());
                }
            }

            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `setting` (`period_id`,`notif_type`,`prenotif_distant`,`notif_url`) VALUES (?,?,?,?)";
            }
        };
    }
}
