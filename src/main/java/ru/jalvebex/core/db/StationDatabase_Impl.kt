/*
 * Describes the station database to Room: how to create, drop and check the single `stations`
 * table at schema version 7, plus one shared DAO. createOpenHelper wraps a RoomOpenHelper delegate
 * in the configured SQLite helper factory. The delegate's onOpen stores the opened database and
 * then sets up the invalidation tracker, which watches only `stations`. onValidateSchema compares
 * the table read from the file with the expected columns and index, and a mismatch yields a failed
 * result carrying both descriptions. clearAllTables empties the table but keeps its schema.
 */
package ru.jalvebex.core.db

import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomOpenHelper
import androidx.room.util.TableInfo
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import app.db2.StationDao

/**
 * The implementation Room's builder loads by name: the `stations` table of version 7 (13 columns,
 * primary key `key`, an index on name) and the DAO.
 */
class StationDatabase_Impl : StationDatabase() {

    /**
     * Built on the first stationDao call and reused afterwards, so every caller shares one DAO
     * bound to this database.
     */
    private val dao by lazy { StationDao(this) }

    override fun stationDao(): StationDao = dao

    override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
        // The 7 given to the delegate is the schema version that RoomOpenHelper compares with the
        // version stored in the file. The two strings passed after the delegate are the identity
        // hashes it checks.
        val callback = RoomOpenHelper(config, object : RoomOpenHelper.Delegate(7) {
            override fun createAllTables(db: SupportSQLiteDatabase) {
                // The columns and nullability here must match the TableInfo built in
                // onValidateSchema, or opening fails. is_favorite, timestamp, position and sort
                // are NOT NULL, so every row must supply them. key is the primary key, so a second
                // row with the same key conflicts.
                db.execSQL("CREATE TABLE IF NOT EXISTS `stations` (`key` TEXT NOT NULL, `name` TEXT, `logo` TEXT, `meta` TEXT, `url` TEXT, `url_low` TEXT, `url_high` TEXT, `url_extra_low` TEXT, `is_favorite` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `position` INTEGER NOT NULL, `tag` TEXT, `sort` INTEGER NOT NULL, PRIMARY KEY(`key`))")
                // A non-unique index on name; the validation below expects it with ascending
                // order.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_stations_name` ON `stations` (`name`)")
            }

            // `stations` is the only table, so dropping it removes everything this database holds.
            override fun dropAllTables(db: SupportSQLiteDatabase) {
                db.execSQL("DROP TABLE IF EXISTS `stations`")
            }

            // There is nothing to seed after the table is created.
            override fun onCreate(db: SupportSQLiteDatabase) {}

            // mDatabase is set before the tracker is set up, so the tracker works on this same
            // open connection.
            override fun onOpen(db: SupportSQLiteDatabase) {
                mDatabase = db
                internalInitInvalidationTracker(db)
            }

            override fun onValidateSchema(db: SupportSQLiteDatabase): RoomOpenHelper.ValidationResult {
                // Each Column takes name, type, not-null flag, primary-key position and default.
                // Here key is position 1, every other column is 0, and no column has a default.
                val columns = HashMap<String, TableInfo.Column>(13)
                columns["key"] = TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY)
                columns["name"] = TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY)
                columns["logo"] = TableInfo.Column("logo", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY)
                columns["meta"] = TableInfo.Column("meta", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY)
                columns["url"] = TableInfo.Column("url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY)
                columns["url_low"] = TableInfo.Column("url_low", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY)
                columns["url_high"] = TableInfo.Column("url_high", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY)
                columns["url_extra_low"] = TableInfo.Column("url_extra_low", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY)
                columns["is_favorite"] = TableInfo.Column("is_favorite", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                columns["timestamp"] = TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                columns["position"] = TableInfo.Column("position", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                columns["tag"] = TableInfo.Column("tag", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY)
                columns["sort"] = TableInfo.Column("sort", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                val indices = HashSet<TableInfo.Index>(1)
                indices.add(TableInfo.Index("index_stations_name", false, listOf("name"), listOf("ASC")))
                // The empty set means the table declares no foreign keys.
                val expected = TableInfo("stations", columns, HashSet(0), indices)
                val found = TableInfo.read(db, "stations")
                // TableInfo equality covers columns, foreign keys and indices, so any added,
                // removed or retyped column fails the check.
                if (expected != found) {
                    val message = "stations(ru.jalvebex.core.db.Station).\n Expected:\n$expected\n Found:\n$found"
                    return RoomOpenHelper.ValidationResult(false, message)
                }
                return RoomOpenHelper.ValidationResult(true, null)
            }
        }, "5c2d4f8e0a7b1e3d9f6a2c4b8e1d7f30", "a3f1c9e7b5d2048e6c1a9f3b7d5e2c80")
        // The factory opens the file named in config, and the callback above decides whether to
        // create, migrate or validate it.
        return config.sqliteOpenHelperFactory.create(
            SupportSQLiteOpenHelper.Configuration.builder(config.context)
                .name(config.name)
                .callback(callback)
                .build()
        )
    }

    /**
     * Only `stations` is tracked, with no shadow tables or views, so writes to that table notify
     * its observers.
     */
    override fun createInvalidationTracker(): InvalidationTracker =
        InvalidationTracker(this, HashMap(0), HashMap(0), "stations")

    override fun clearAllTables() {
        // DELETE keeps the table and its index. runInTransaction makes the wipe all-or-nothing.
        runInTransaction { openHelper.writableDatabase.execSQL("DELETE FROM `stations`") }
    }
}
