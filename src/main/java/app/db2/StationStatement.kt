/*
 * Holds one write to the stations table, chosen by kind, as a Room SharedSQLiteStatement so the
 * compiled statement is reused. createQuery supplies the SQL once; callers acquire the statement,
 * bind it, run it and release it. insertAll and bindEntity serve kind 0, whose 13 placeholders
 * follow the column list in the insert.
 */
package app.db2

import ru.jalvebex.core.db.StationDatabase
import androidx.room.SharedSQLiteStatement as SharedStatement
import androidx.sqlite.db.SupportSQLiteStatement as SqliteStatement

class StationStatement(database: StationDatabase, @JvmField val kind: Int) :
    SharedStatement(database) {

    /**
     * Any kind outside 0 to 7, including 8, gives the delete by key.
     */
    override fun createQuery(): String {
        return when (kind) {
            0 -> {
                "INSERT OR ABORT INTO `stations`" +
                        " (`key`,`name`,`logo`,`meta`,`url`,`url_low`,`url_high`,`url_extra_low`," +
                        "`is_favorite`,`timestamp`,`position`,`tag`,`sort`)" +
                        " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"
            }
            1 -> "DELETE FROM stations"
            // Uses the same + and * prefix test as Station.isReserved: kind 2 keeps reserved rows
            // and kind 3 deletes only them.
            2 -> "DELETE FROM stations WHERE `key` NOT LIKE '+%' AND `key` NOT LIKE '*%'"
            3 -> "DELETE FROM stations WHERE `key` LIKE '+%' OR `key` LIKE '*%'"
            // Flips the flag and resets sort to 2147483647, which is Integer.MAX_VALUE, Station's
            // default sort, whichever way the flag goes.
            4 -> "UPDATE stations SET is_favorite = NOT is_favorite, sort = 2147483647 WHERE `key` = ?"
            5 -> "UPDATE stations SET sort = ? WHERE `key` = ?"
            6 -> "UPDATE stations SET name = ?, logo = ?, url = ? WHERE `key` = ?"
            7 -> "UPDATE stations SET tag = ? WHERE `key` = ?"
            else -> "DELETE FROM stations WHERE `key` = ?"
        }
    }

    /**
     * Opens no transaction; replaceAll provides it. Each pass rebinds all 13 placeholders, so no
     * value carries over from the previous row. If one insert throws, the remaining entities are
     * skipped and release still runs.
     */
    fun insertAll(entities: Iterable<Station>) {
        val sqliteStmt = acquire()
        try {
            for (entity in entities) {
                bindEntity(sqliteStmt, entity)
                sqliteStmt.executeInsert()
            }
        } finally {
            release(sqliteStmt)
        }
    }

    companion object {
        @JvmStatic
        fun bindEntity(sqliteStmt: SqliteStatement, entity: Station) {
            sqliteStmt.bindString(1, entity.key)

            entity.name?.let { sqliteStmt.bindString(2, it) } ?: sqliteStmt.bindNull(2)
            entity.logo?.let { sqliteStmt.bindString(3, it) } ?: sqliteStmt.bindNull(3)
            entity.meta?.let { sqliteStmt.bindString(4, it) } ?: sqliteStmt.bindNull(4)
            entity.url?.let { sqliteStmt.bindString(5, it) } ?: sqliteStmt.bindNull(5)
            entity.urlLow?.let { sqliteStmt.bindString(6, it) } ?: sqliteStmt.bindNull(6)
            entity.urlHigh?.let { sqliteStmt.bindString(7, it) } ?: sqliteStmt.bindNull(7)
            entity.urlExtraLow?.let { sqliteStmt.bindString(8, it) } ?: sqliteStmt.bindNull(8)

            sqliteStmt.bindLong(9, (if (entity.favorite) 1 else 0).toLong())
            sqliteStmt.bindLong(10, entity.timestamp)
            sqliteStmt.bindLong(11, entity.position.toLong())

            entity.tag?.let { sqliteStmt.bindString(12, it) } ?: sqliteStmt.bindNull(12)
            sqliteStmt.bindLong(13, entity.sort.toLong())
        }
    }
}
