/*
 * Implements a Room database over three tables: schedule, setting and mosque. createOpenHelper
 * builds the open helper. Its delegate creates the tables on a new file, drops them on a
 * destructive migration and compares a live schema with the expected columns when Room asks for
 * it. The two DAO accessors each build one instance on first use and share it across threads
 * through double-checked locking on this object. clearAllTables empties all three tables in one
 * transaction, and the invalidation tracker watches the same three table names.
 */
package com.velmerex.usholli.db;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.prayer.MosqueDao;
import app.prayer.MosqueDao_Impl;
import app.prayer.NotificationSettingDao;
import app.prayer.PrayerTimeDao;
import app.prayer.ScheduleDaoImpl;
import app.prayer.SettingDao_Impl;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

public final class Database_Impl extends Database {
  /**
   * Cached DAO. It is volatile so that a thread seeing it non-null on the unlocked read also sees
   * a fully built object.
   */
  private volatile PrayerTimeDao _prayerTimeDao;

  private volatile NotificationSettingDao _notificationSettingDao;

  @Override
  public PrayerTimeDao prayerTimeDao() {
    // Fast path without locking. The field is only ever assigned while it is null, so once set it
    // stays the same instance.
    if (_prayerTimeDao != null) {
      return _prayerTimeDao;
    } else {
      synchronized(this) {
        // Checked again under the lock because another thread may have built the DAO between the
        // first check and entering synchronized. Without this check two instances could be
        // created.
        if(_prayerTimeDao == null) {
          _prayerTimeDao = new ScheduleDaoImpl(this);
        }
        return _prayerTimeDao;
      }
    }
  }

  @Override
  public NotificationSettingDao settingDao() {
    if (_notificationSettingDao != null) {
      return _notificationSettingDao;
    } else {
      synchronized(this) {
        // Same double-checked pattern as prayerTimeDao(), and it locks the same monitor (this), so
        // the two accessors also wait on each other while building.
        if(_notificationSettingDao == null) {
          _notificationSettingDao = new SettingDao_Impl(this);
        }
        return _notificationSettingDao;
      }
    }
  }

  @Override
  public void clearAllTables() {
    // Room's guard against running on the main thread, unless main-thread queries were allowed
    // when the database was built.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All three deletes share one transaction. If any of them throws, setTransactionSuccessful
      // is skipped and endTransaction in finally rolls back, leaving every table as it was.
      super.beginTransaction();
      // None of the tables declares a foreign key, so the delete order carries no constraint.
      _db.execSQL("DELETE FROM `schedule`");
      _db.execSQL("DELETE FROM `setting`");
      _db.execSQL("DELETE FROM `mosque`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no FTS shadow tables and no views, so both maps stay empty.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // These names must match the tables created below. A table left off this list would not notify
    // observers when its rows change.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "schedule","setting","mosque");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration configuration) {
    // Schema version 4. The first string after the delegate is the identity hash, which must equal
    // the value written into room_master_table in createAllTables(db); the second is the legacy
    // hash.
    final RoomOpenHelper _schema = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(4) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase db) {
        // Column names, types and NOT NULL flags here must agree with the TableInfo entries in
        // onValidateSchema(db), or validation fails. id comes last but is the AUTOINCREMENT
        // primary key.
        db.execSQL("CREATE TABLE IF NOT EXISTS `schedule` (`region_id` INTEGER NOT NULL, `province` TEXT NOT NULL, `city` TEXT NOT NULL, `year` INTEGER NOT NULL, `month` INTEGER NOT NULL, `date` INTEGER NOT NULL, `imsak_hour` INTEGER NOT NULL, `imsak_minute` INTEGER NOT NULL, `shubuh_hour` INTEGER NOT NULL, `shubuh_minute` INTEGER NOT NULL, `rise_hour` INTEGER NOT NULL, `rise_minute` INTEGER NOT NULL, `dhuha_hour` INTEGER NOT NULL, `dhuha_minute` INTEGER NOT NULL, `dhuhur_hour` INTEGER NOT NULL, `dhuhur_minute` INTEGER NOT NULL, `ashar_hour` INTEGER NOT NULL, `ashar_minute` INTEGER NOT NULL, `maghrib_hour` INTEGER NOT NULL, `maghrib_minute` INTEGER NOT NULL, `isya_hour` INTEGER NOT NULL, `isya_minute` INTEGER NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        // period_id is the TEXT primary key, so there is one row per period id. notif_url is the
        // only nullable column in the whole schema.
        db.execSQL("CREATE TABLE IF NOT EXISTS `setting` (`period_id` TEXT NOT NULL, `notif_type` TEXT NOT NULL, `prenotif_distant` INTEGER NOT NULL, `notif_url` TEXT, PRIMARY KEY(`period_id`))");
        // Keyed by a TEXT id, so a second insert with an existing id conflicts with that row
        // instead of adding another.
        db.execSQL("CREATE TABLE IF NOT EXISTS `mosque` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `vicinity` TEXT NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `user_latitude` REAL NOT NULL, `user_longitude` REAL NOT NULL, `timestamp` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single row under the fixed id, so running this again never
        // duplicates it. The hash must stay identical to the one passed to RoomOpenHelper.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f898b75093b27abf0eb5ab41bd5ed843')");
      }

      // Drops all three tables, then runs every registered callback's onDestructiveMigration(db),
      // in list order. The callbacks are skipped when the list is null.
      @Override
      public void dropAllTables(final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `schedule`");
        db.execSQL("DROP TABLE IF EXISTS `setting`");
        db.execSQL("DROP TABLE IF EXISTS `mosque`");
        if (Database_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = Database_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            Database_Impl.this.mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      // Only forwards to the registered callbacks' onCreate(db). The tables themselves are
      // created in createAllTables(db) above.
      @Override
      public void onCreate(final SupportSQLiteDatabase db) {
        if (Database_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = Database_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            Database_Impl.this.mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      // The field is assigned before internalInitInvalidationTracker(db) and the callbacks run, so
      // anything they reach through this database already sees the open connection.
      @Override
      public void onOpen(final SupportSQLiteDatabase db) {
        Database_Impl.this.mDatabase = db;
        Database_Impl.this.internalInitInvalidationTracker(db);
        if (Database_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = Database_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            Database_Impl.this.mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      // Nothing needs to run before migrations.
      @Override
      public void onPreMigrate(final SupportSQLiteDatabase db) {
      }

      @Override
      public void onPostMigrate(final SupportSQLiteDatabase db) {
        // Removes any triggers Room uses to keep FTS tables in sync. None of the three tables here
        // is an FTS table.
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Checks the tables in turn and returns on the first mismatch, so a report names only one
      // table even when several differ. For example, if the stored schedule table lacked province,
      // TableInfo.read would return 22 columns, equals would fail, and the message would carry
      // Expected and Found for schedule only.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase db) {
        // Every entry must mirror the CREATE TABLE text in createAllTables(db): name, type, NOT NULL
        // flag and primary-key position. The capacity 23 equals the column count.
        final HashMap<String, TableInfo.Column> _columnsSchedule = new HashMap<String, TableInfo.Column>(23);
        // The arguments are the name, the affinity type, the NOT NULL flag, the primary-key
        // position (0 means not part of the key), the default value (none) and a source flag.
        _columnsSchedule.put("region_id", new TableInfo.Column("region_id", "INTEGER", true, 0, null, 1));
        _columnsSchedule.put("province", new TableInfo.Column("province", "TEXT", true, 0, null, 1));
        _columnsSchedule.put("city", new TableInfo.Column("city", "TEXT", true, 0, null, 1));
        _columnsSchedule.put("year", new TableInfo.Column("year", "INTEGER", true, 0, null, 1));
        _columnsSchedule.put("month", new TableInfo.Column("month", "INTEGER", true, 0, null, 1));
        _columnsSchedule.put("date", new TableInfo.Column("date", "INTEGER", true, 0, null, 1));
        _columnsSchedule.put("imsak_hour", new TableInfo.Column("imsak_hour", "INTEGER", true, 0, null, 1));
        _columnsSchedule.put("imsak_minute", new TableInfo.Column("imsak_minute", "INTEGER", true, 0, null, 1));
        _columnsSchedule.put("shubuh_hour", new TableInfo.Column("shubuh_hour", "INTEGER", true, 0, null, 1));
        _columnsSchedule.put("shubuh_minute", new TableInfo.Column("shubuh_minute", "INTEGER", true, 0, null, 1));
        _columnsSchedule.put("rise_hour", new TableInfo.Column("rise_hour", "INTEGER", true, 0, null, 1));
        _columnsSchedule.put("rise_minute", new TableInfo.Column("rise_minute", "INTEGER", true, 0, null, 1));
        _columnsSchedule.put("dhuha_hour", new TableInfo.Column("dhuha_hour", "INTEGER", true, 0, null, 1));
        _columnsSchedule.put("dhuha_minute", new TableInfo.Column("dhuha_minute", "INTEGER", true, 0, null, 1));
        _columnsSchedule.put("dhuhur_hour", new TableInfo.Column("dhuhur_hour", "INTEGER", true, 0, null, 1));
        _columnsSchedule.put("dhuhur_minute", new TableInfo.Column("dhuhur_minute", "INTEGER", true, 0, null, 1));
        _columnsSchedule.put("ashar_hour", new TableInfo.Column("ashar_hour", "INTEGER", true, 0, null, 1));
        _columnsSchedule.put("ashar_minute", new TableInfo.Column("ashar_minute", "INTEGER", true, 0, null, 1));
        _columnsSchedule.put("maghrib_hour", new TableInfo.Column("maghrib_hour", "INTEGER", true, 0, null, 1));
        _columnsSchedule.put("maghrib_minute", new TableInfo.Column("maghrib_minute", "INTEGER", true, 0, null, 1));
        _columnsSchedule.put("isya_hour", new TableInfo.Column("isya_hour", "INTEGER", true, 0, null, 1));
        _columnsSchedule.put("isya_minute", new TableInfo.Column("isya_minute", "INTEGER", true, 0, null, 1));
        // Position 1 marks id as the first and only primary-key column, matching PRIMARY KEY
        // AUTOINCREMENT in the CREATE TABLE text.
        _columnsSchedule.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        // No foreign keys or indices are expected for schedule.
        final HashSet<TableInfo.ForeignKey> _foreignKeysSchedule = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSchedule = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSchedule = new TableInfo("schedule", _columnsSchedule, _foreignKeysSchedule, _indicesSchedule);
        // Reads the columns, foreign keys and indices of the table as it exists in db, for the
        // comparison below.
        final TableInfo _existingSchedule = TableInfo.read(db, "schedule");
        if (! _infoSchedule.equals(_existingSchedule)) {
          // An invalid result. Room reports this message as an error rather than using the
          // database.
          return new RoomOpenHelper.ValidationResult(false, "schedule(com.velmerex.usholli.db.Schedule).\n"
                  + " Expected:\n" + _infoSchedule + "\n"
                  + " Found:\n" + _existingSchedule);
        }
        // Capacity 4 matches setting's column count.
        final HashMap<String, TableInfo.Column> _columnsSetting = new HashMap<String, TableInfo.Column>(4);
        _columnsSetting.put("period_id", new TableInfo.Column("period_id", "TEXT", true, 1, null, 1));
        _columnsSetting.put("notif_type", new TableInfo.Column("notif_type", "TEXT", true, 0, null, 1));
        _columnsSetting.put("prenotif_distant", new TableInfo.Column("prenotif_distant", "INTEGER", true, 0, null, 1));
        // false because notif_url is the one column declared without NOT NULL.
        _columnsSetting.put("notif_url", new TableInfo.Column("notif_url", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSetting = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSetting = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSetting = new TableInfo("setting", _columnsSetting, _foreignKeysSetting, _indicesSetting);
        final TableInfo _existingSetting = TableInfo.read(db, "setting");
        if (! _infoSetting.equals(_existingSetting)) {
          return new RoomOpenHelper.ValidationResult(false, "setting(com.velmerex.usholli.db.Setting).\n"
                  + " Expected:\n" + _infoSetting + "\n"
                  + " Found:\n" + _existingSetting);
        }
        // Capacity 8 matches mosque's column count. id, at position 1, is again the only key
        // column.
        final HashMap<String, TableInfo.Column> _columnsMosque = new HashMap<String, TableInfo.Column>(8);
        _columnsMosque.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
        _columnsMosque.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
        _columnsMosque.put("vicinity", new TableInfo.Column("vicinity", "TEXT", true, 0, null, 1));
        _columnsMosque.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0, null, 1));
        _columnsMosque.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0, null, 1));
        _columnsMosque.put("user_latitude", new TableInfo.Column("user_latitude", "REAL", true, 0, null, 1));
        _columnsMosque.put("user_longitude", new TableInfo.Column("user_longitude", "REAL", true, 0, null, 1));
        _columnsMosque.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMosque = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMosque = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMosque = new TableInfo("mosque", _columnsMosque, _foreignKeysMosque, _indicesMosque);
        final TableInfo _existingMosque = TableInfo.read(db, "mosque");
        if (! _infoMosque.equals(_existingMosque)) {
          return new RoomOpenHelper.ValidationResult(false, "mosque(com.velmerex.usholli.db.Mosque).\n"
                  + " Expected:\n" + _infoMosque + "\n"
                  + " Found:\n" + _existingMosque);
        }
        // Reached only when all three tables match.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "f898b75093b27abf0eb5ab41bd5ed843", "7dac67ee5286d76eb0087e77dd18b844");
    // The helper config takes configuration.context and configuration.name plus the schema
    // callback above. The helper itself is then built by configuration.sqliteOpenHelperFactory.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_schema)
        .build();
    // The factory comes from the configuration, so whichever SQLite helper implementation was
    // configured opens the file and calls back into _schema.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public List<Migration> getAutoMigrations(final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // No auto-migrations are defined, so the spec map is not read and an empty list is returned.
    return Arrays.asList();
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // Returns a new empty set on each call because no auto-migration spec is needed.
    return new HashSet<Class<? extends AutoMigrationSpec>>();
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the type converter classes its implementation reports needing.
    // Room checks these against the converters supplied when the database is built.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(PrayerTimeDao.class, ScheduleDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(NotificationSettingDao.class, SettingDao_Impl.getRequiredConverters());
    // MosqueDao_Impl exposes its list under the name getRequiredTypeConverters, not
    // getRequiredConverters.
    _typeConvertersMap.put(MosqueDao.class, MosqueDao_Impl.getRequiredTypeConverters());
    return _typeConvertersMap;
  }
}
