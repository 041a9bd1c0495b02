/*
 * Implements the abstract database on Room's runtime: it creates the stations table on a fresh
 * install, checks the table shape after migrations, tracks changes to stations for observable
 * queries, and lazily creates the DAO. Room calls `createOpenHelper` and
 * `createInvalidationTracker` while the database is built, and the open helper's delegate runs the
 * create, open and validation steps when the file is first opened.
 */
package ru.jalvebex.db;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public class Database_Impl extends Database {
  /**
   * Volatile so the double-checked creation in `stationDao` publishes a fully built DAO to other
   * threads.
   */
  private volatile StationDao _stationDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate carries schema version 6, and the two strings passed with it are the identity
    // hashes the open helper checks against the one stored in the file.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(6) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The column set here must match both `validateMigration` and the sum of the migrations,
        // otherwise upgraded and fresh installs would differ.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `stations` (`key` TEXT NOT NULL, `name` TEXT, `logo` TEXT, `meta` TEXT, `url` TEXT, `url_low` TEXT, `url_high` TEXT, `is_favorite` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `position` INTEGER NOT NULL, `tag` TEXT, `sort` INTEGER NOT NULL, PRIMARY KEY(`key`))");
        _db.execSQL("CREATE  INDEX `index_stations_name` ON `stations` (`name`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Records the schema identity in Room's bookkeeping table so later opens can detect a
        // schema mismatch.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"11255f0729c341d71bfcb7874e40b24f\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `stations`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The opened handle is stored and the invalidation tracker set up before user callbacks
        // run, so callbacks already see a working database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Builds the expected table description, where each column gives name, type, not-null flag
        // and primary-key position (1 for `key`, 0 for the rest).
        final HashMap<String, TableInfo.Column> _columnsStations = new HashMap<String, TableInfo.Column>(12);
        _columnsStations.put("key", new TableInfo.Column("key", "TEXT", true, 1));
        _columnsStations.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsStations.put("logo", new TableInfo.Column("logo", "TEXT", false, 0));
        _columnsStations.put("meta", new TableInfo.Column("meta", "TEXT", false, 0));
        _columnsStations.put("url", new TableInfo.Column("url", "TEXT", false, 0));
        _columnsStations.put("url_low", new TableInfo.Column("url_low", "TEXT", false, 0));
        _columnsStations.put("url_high", new TableInfo.Column("url_high", "TEXT", false, 0));
        _columnsStations.put("is_favorite", new TableInfo.Column("is_favorite", "INTEGER", true, 0));
        _columnsStations.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0));
        _columnsStations.put("position", new TableInfo.Column("position", "INTEGER", true, 0));
        _columnsStations.put("tag", new TableInfo.Column("tag", "TEXT", false, 0));
        _columnsStations.put("sort", new TableInfo.Column("sort", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysStations = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesStations = new HashSet<TableInfo.Index>(1);
        _indicesStations.add(new TableInfo.Index("index_stations_name", false, Arrays.asList("name")));
        final TableInfo _infoStations = new TableInfo("stations", _columnsStations, _foreignKeysStations, _indicesStations);
        final TableInfo _existingStations = TableInfo.read(_db, "stations");
        // Any difference fails the open, e.g. a migration that added `sort` without NOT NULL would
        // make the not-null flags disagree and throw here with both descriptions.
        if (! _infoStations.equals(_existingStations)) {
          throw new IllegalStateException("Migration didn't properly handle stations(ru.jalvebex.db.Station).\n"
                  + " Expected:\n" + _infoStations + "\n"
                  + " Found:\n" + _existingStations);
        }
      }
    }, "11255f0729c341d71bfcb7874e40b24f", "acf15fa396d5471a9bbb58224be0f95b");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
            .name(configuration.name)
            .callback(_openCallback)
            .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Watching stations lets Flowable queries re-emit whenever rows in that table change.
    return new InvalidationTracker(this, "stations");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread, since the delete and VACUUM below block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `stations`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint and VACUUM run after the transaction ends; VACUUM is skipped if an outer
      // transaction is still open, since it cannot run inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  StationDao stationDao() {
    // Fast path without locking; the check inside the synchronized block stops two threads from
    // each creating a DAO.
    if (_stationDao != null) {
      return _stationDao;
    } else {
      synchronized(this) {
        if(_stationDao == null) {
          _stationDao = new StationDao_Impl(this);
        }
        return _stationDao;
      }
    }
  }
}
