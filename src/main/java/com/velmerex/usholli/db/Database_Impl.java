package com.velmerex.usholli.db;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.prayer.DatabaseComponent;
import app.prayer.NotificationSettingDao;
import app.prayer.PrayerTimeDao;
import app.prayer.ScheduleDaoImpl;
import app.prayer.ScheduleDatabaseImpl;
import app.prayer.SettingDao_Impl;

import k0.n_2;
import k0.v_2;

import o0.j_2;
import o0.k_2;

/**
 * Generated database class. It hands out lazily built DAOs, and builds the open helper whose
 * schema callbacks create, drop and check the three tables.
 */
public final class Database_Impl extends Database {
  /**
   * Volatile so the unlocked null check in the getter sees a fully built DAO published by another
   * thread.
   */
  private volatile PrayerTimeDao _prayerTimeDao;

  private volatile NotificationSettingDao _notificationSettingDao;

  /**
   * Double-checked locking: the fast path skips the lock once set. The second null check under the
   * lock stops two racing callers from each building a ScheduleDaoImpl.
   */
  @Override
  public PrayerTimeDao prayerTimeDao() {
    if (_prayerTimeDao != null) {
      return _prayerTimeDao;
    } else {
      synchronized(this) {
        if(_prayerTimeDao == null) {
          _prayerTimeDao = new ScheduleDaoImpl(this);
        }
        return _prayerTimeDao;
      }
    }
  }

  /**
   * Same double-checked pattern as prayerTimeDao(). Each call after the first returns the one
   * SettingDao_Impl instance.
   */
  @Override
  public NotificationSettingDao scheduleDao() {
    if (_notificationSettingDao != null) {
      return _notificationSettingDao;
    } else {
      synchronized(this) {
        if(_notificationSettingDao == null) {
          _notificationSettingDao = new SettingDao_Impl(this);
        }
        return _notificationSettingDao;
      }
    }
  }

  /**
   * Lists the three table names with empty shadow-table and view maps. A table added to the schema
   * must be added here too.
   */
  @Override
  protected n_2 g() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new n_2(this, _shadowTablesMap, _viewTables, "schedule","setting","mosque");
  }

  @Override
  protected k_2 h(final k0.f_2 configuration) {
    // The 4 passed here is the schema version. Raising it without matching changes elsewhere
    // changes how an existing file is opened.
    final v_2 _schema = new v_2(configuration, new v_2.b_2(4) {
      @Override
      public void a(final j_2 db) {
        db.i("CREATE TABLE IF NOT EXISTS `schedule` (`region_id` INTEGER NOT NULL, `province` TEXT NOT NULL, `city` TEXT NOT NULL, `year` INTEGER NOT NULL, `month` INTEGER NOT NULL, `date` INTEGER NOT NULL, `imsak_hour` INTEGER NOT NULL, `imsak_minute` INTEGER NOT NULL, `shubuh_hour` INTEGER NOT NULL, `shubuh_minute` INTEGER NOT NULL, `rise_hour` INTEGER NOT NULL, `rise_minute` INTEGER NOT NULL, `dhuha_hour` INTEGER NOT NULL, `dhuha_minute` INTEGER NOT NULL, `dhuhur_hour` INTEGER NOT NULL, `dhuhur_minute` INTEGER NOT NULL, `ashar_hour` INTEGER NOT NULL, `ashar_minute` INTEGER NOT NULL, `maghrib_hour` INTEGER NOT NULL, `maghrib_minute` INTEGER NOT NULL, `isya_hour` INTEGER NOT NULL, `isya_minute` INTEGER NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        db.i("CREATE TABLE IF NOT EXISTS `setting` (`period_id` TEXT NOT NULL, `notif_type` TEXT NOT NULL, `prenotif_distant` INTEGER NOT NULL, `notif_url` TEXT, PRIMARY KEY(`period_id`))");
        db.i("CREATE TABLE IF NOT EXISTS `mosque` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `vicinity` TEXT NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `user_latitude` REAL NOT NULL, `user_longitude` REAL NOT NULL, `timestamp` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // The hash stored in row 42 must equal the first hash string passed after this callback,
        // or the stored and expected identities disagree.
        db.i("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.i("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f898b75093b27abf0eb5ab41bd5ed843')");
      }

      // Drops all three tables, then runs every registered callback's b(db), in list order. The
      // callbacks are skipped when the list is null.
      @Override
      public void b(final j_2 db) {
        db.i("DROP TABLE IF EXISTS `schedule`");
        db.i("DROP TABLE IF EXISTS `setting`");
        db.i("DROP TABLE IF EXISTS `mosque`");
        if (Database_Impl.this.h != null) {
          for (int _i = 0, _size = Database_Impl.this.h.size(); _i < _size; _i++) {
            Database_Impl.this.h.get(_i).b(db);
          }
        }
      }

      // Only forwards to the registered callbacks' a(db). The tables themselves are created in
      // a(db) above.
      @Override
      public void c(final j_2 db) {
        if (Database_Impl.this.h != null) {
          for (int _i = 0, _size = Database_Impl.this.h.size(); _i < _size; _i++) {
            Database_Impl.this.h.get(_i).a(db);
          }
        }
      }

      // The field is assigned before u(db) and the callbacks run, so anything they reach through
      // this database already sees the open connection.
      @Override
      public void d(final j_2 db) {
        Database_Impl.this.a = db;
        Database_Impl.this.u(db);
        if (Database_Impl.this.h != null) {
          for (int _i = 0, _size = Database_Impl.this.h.size(); _i < _size; _i++) {
            Database_Impl.this.h.get(_i).c(db);
          }
        }
      }

      @Override
      public void e(final j_2 db) {
      }

      @Override
      public void f(final j_2 db) {
        m0.b_2.a(db);
      }

      // Checks the tables one at a time in the order schedule, setting, mosque, and returns at the
      // first mismatch. A broken schedule table hides any fault in the later ones.
      @Override
      public v_2.c_2 g(final j_2 db) {
        // Every entry must mirror the CREATE TABLE text in a(db): name, type, NOT NULL flag and
        // primary-key position. The capacity 23 equals the column count.
        final HashMap<String, m0.d_2.a_2> _columnsSchedule = new HashMap<String, m0.d_2.a_2>(23);
        _columnsSchedule.put("region_id", new m0.d_2.a_2("region_id", "INTEGER", true, 0, null, 1));
        _columnsSchedule.put("province", new m0.d_2.a_2("province", "TEXT", true, 0, null, 1));
        _columnsSchedule.put("city", new m0.d_2.a_2("city", "TEXT", true, 0, null, 1));
        _columnsSchedule.put("year", new m0.d_2.a_2("year", "INTEGER", true, 0, null, 1));
        _columnsSchedule.put("month", new m0.d_2.a_2("month", "INTEGER", true, 0, null, 1));
        _columnsSchedule.put("date", new m0.d_2.a_2("date", "INTEGER", true, 0, null, 1));
        _columnsSchedule.put("imsak_hour", new m0.d_2.a_2("imsak_hour", "INTEGER", true, 0, null, 1));
        _columnsSchedule.put("imsak_minute", new m0.d_2.a_2("imsak_minute", "INTEGER", true, 0, null, 1));
        _columnsSchedule.put("shubuh_hour", new m0.d_2.a_2("shubuh_hour", "INTEGER", true, 0, null, 1));
        _columnsSchedule.put("shubuh_minute", new m0.d_2.a_2("shubuh_minute", "INTEGER", true, 0, null, 1));
        _columnsSchedule.put("rise_hour", new m0.d_2.a_2("rise_hour", "INTEGER", true, 0, null, 1));
        _columnsSchedule.put("rise_minute", new m0.d_2.a_2("rise_minute", "INTEGER", true, 0, null, 1));
        _columnsSchedule.put("dhuha_hour", new m0.d_2.a_2("dhuha_hour", "INTEGER", true, 0, null, 1));
        _columnsSchedule.put("dhuha_minute", new m0.d_2.a_2("dhuha_minute", "INTEGER", true, 0, null, 1));
        _columnsSchedule.put("dhuhur_hour", new m0.d_2.a_2("dhuhur_hour", "INTEGER", true, 0, null, 1));
        _columnsSchedule.put("dhuhur_minute", new m0.d_2.a_2("dhuhur_minute", "INTEGER", true, 0, null, 1));
        _columnsSchedule.put("ashar_hour", new m0.d_2.a_2("ashar_hour", "INTEGER", true, 0, null, 1));
        _columnsSchedule.put("ashar_minute", new m0.d_2.a_2("ashar_minute", "INTEGER", true, 0, null, 1));
        _columnsSchedule.put("maghrib_hour", new m0.d_2.a_2("maghrib_hour", "INTEGER", true, 0, null, 1));
        _columnsSchedule.put("maghrib_minute", new m0.d_2.a_2("maghrib_minute", "INTEGER", true, 0, null, 1));
        _columnsSchedule.put("isya_hour", new m0.d_2.a_2("isya_hour", "INTEGER", true, 0, null, 1));
        _columnsSchedule.put("isya_minute", new m0.d_2.a_2("isya_minute", "INTEGER", true, 0, null, 1));
        // Only id has primary-key position 1. Every other column uses 0.
        _columnsSchedule.put("id", new m0.d_2.a_2("id", "INTEGER", true, 1, null, 1));
        final HashSet<m0.d_2.c_2> _foreignKeysSchedule = new HashSet<m0.d_2.c_2>(0);
        final HashSet<m0.d_2.e_2> _indicesSchedule = new HashSet<m0.d_2.e_2>(0);
        final m0.d_2 _infoSchedule = new m0.d_2("schedule", _columnsSchedule, _foreignKeysSchedule, _indicesSchedule);
        final m0.d_2 _existingSchedule = m0.d_2.a(db, "schedule");
        // On mismatch the message names the table and prints the expected and found descriptions,
        // one after the other.
        if (! _infoSchedule.equals(_existingSchedule)) {
          return new v_2.c_2(false, "schedule(com.velmerex.usholli.db.Schedule).\n"
                  + " Expected:\n" + _infoSchedule + "\n"
                  + " Found:\n" + _existingSchedule);
        }
        final HashMap<String, m0.d_2.a_2> _columnsSetting = new HashMap<String, m0.d_2.a_2>(4);
        _columnsSetting.put("period_id", new m0.d_2.a_2("period_id", "TEXT", true, 1, null, 1));
        _columnsSetting.put("notif_type", new m0.d_2.a_2("notif_type", "TEXT", true, 0, null, 1));
        _columnsSetting.put("prenotif_distant", new m0.d_2.a_2("prenotif_distant", "INTEGER", true, 0, null, 1));
        // notif_url is the one nullable column, matching the missing NOT NULL in the CREATE
        // statement.
        _columnsSetting.put("notif_url", new m0.d_2.a_2("notif_url", "TEXT", false, 0, null, 1));
        final HashSet<m0.d_2.c_2> _foreignKeysSetting = new HashSet<m0.d_2.c_2>(0);
        final HashSet<m0.d_2.e_2> _indicesSetting = new HashSet<m0.d_2.e_2>(0);
        final m0.d_2 _infoSetting = new m0.d_2("setting", _columnsSetting, _foreignKeysSetting, _indicesSetting);
        final m0.d_2 _existingSetting = m0.d_2.a(db, "setting");
        if (! _infoSetting.equals(_existingSetting)) {
          return new v_2.c_2(false, "setting(com.velmerex.usholli.db.Setting).\n"
                  + " Expected:\n" + _infoSetting + "\n"
                  + " Found:\n" + _existingSetting);
        }
        final HashMap<String, m0.d_2.a_2> _columnsMosque = new HashMap<String, m0.d_2.a_2>(8);
        _columnsMosque.put("id", new m0.d_2.a_2("id", "TEXT", true, 1, null, 1));
        _columnsMosque.put("name", new m0.d_2.a_2("name", "TEXT", true, 0, null, 1));
        _columnsMosque.put("vicinity", new m0.d_2.a_2("vicinity", "TEXT", true, 0, null, 1));
        _columnsMosque.put("latitude", new m0.d_2.a_2("latitude", "REAL", true, 0, null, 1));
        _columnsMosque.put("longitude", new m0.d_2.a_2("longitude", "REAL", true, 0, null, 1));
        _columnsMosque.put("user_latitude", new m0.d_2.a_2("user_latitude", "REAL", true, 0, null, 1));
        _columnsMosque.put("user_longitude", new m0.d_2.a_2("user_longitude", "REAL", true, 0, null, 1));
        _columnsMosque.put("timestamp", new m0.d_2.a_2("timestamp", "INTEGER", true, 0, null, 1));
        final HashSet<m0.d_2.c_2> _foreignKeysMosque = new HashSet<m0.d_2.c_2>(0);
        final HashSet<m0.d_2.e_2> _indicesMosque = new HashSet<m0.d_2.e_2>(0);
        final m0.d_2 _infoMosque = new m0.d_2("mosque", _columnsMosque, _foreignKeysMosque, _indicesMosque);
        final m0.d_2 _existingMosque = m0.d_2.a(db, "mosque");
        if (! _infoMosque.equals(_existingMosque)) {
          return new v_2.c_2(false, "mosque(com.velmerex.usholli.db.Mosque).\n"
                  + " Expected:\n" + _infoMosque + "\n"
                  + " Found:\n" + _existingMosque);
        }
        // Reached only when all three tables match.
        return new v_2.c_2(true, null);
      }
    }, "f898b75093b27abf0eb5ab41bd5ed843", "7dac67ee5286d76eb0087e77dd18b844");
    // The helper config takes values from configuration's fields a and b plus the schema callback
    // above. The helper itself is then built by configuration.c.
    final k_2.b_2 _sqliteConfig = k_2.b_2.a(configuration.a)
        .c(configuration.b)
        .b(_schema)
        .a();
    final k_2 _helper = configuration.c.a(_sqliteConfig);
    return _helper;
  }

  /**
   * No auto-migrations. The spec map is ignored.
   */
  @Override
  public List<l0.a_2> j(final Map<Class<Object>, Object> autoMigrationSpecs) {
    return Arrays.asList();
  }

  /**
   * Always a new, empty set.
   */
  @Override
  public Set<Class<Object>> o() {
    return new HashSet<Class<Object>>();
  }

  /**
   * Each DAO interface and the component maps to the converter list its implementation reports. A
   * new DAO needs its own entry here.
   */
  @Override
  protected Map<Class<?>, List<Class<?>>> p() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(PrayerTimeDao.class, ScheduleDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(NotificationSettingDao.class, SettingDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(DatabaseComponent.class, ScheduleDatabaseImpl.getRequiredTypeConverters());
    return _typeConvertersMap;
  }
}
