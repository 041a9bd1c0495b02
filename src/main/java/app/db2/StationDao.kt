package app.db2

import android.database.Cursor
import com.bumptech.glide.c
import ru.jalvebex.core.db.StationDatabase

class StationDao(@JvmField val database: StationDatabase) {

    /**
     * Statements are built with kinds 0 to 8 in order, one per query.
     */
    @JvmField val insertStatement = StationStatement(database, 0)

    init {
        // Statement for deleting all stations is created but not kept
        StationStatement(database, 1)
    }

    @JvmField val deleteNonSpecialStatement = StationStatement(database, 2)
    @JvmField val deleteSpecialStatement = StationStatement(database, 3)
    @JvmField val toggleFavoriteStatement = StationStatement(database, 4)
    @JvmField val updateSortStatement = StationStatement(database, 5)
    @JvmField val updateUrlsStatement = StationStatement(database, 6)
    @JvmField val updateTagStatement = StationStatement(database, 7)
    @JvmField val deleteByKeyStatement = StationStatement(database, 8)

    /**
     * All inserts run in one transaction. If any insert throws, endTransaction runs without
     * setTransactionSuccessful and every row from this call is rolled back. Nothing is deleted
     * here; the StationDaoUtils callers delete old rows first.
     */
    fun replaceAll(stationList: List<Station>) {
        database.assertAccessAllowed()
        database.beginTransaction()
        try {
            insertStatement.insertAll(stationList)
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    companion object {
        @JvmStatic
        fun readStation(dao: StationDao, cursor: Cursor): Station {
            val columnKey = c.f(cursor, "key")
            val columnName = c.f(cursor, "name")
            val columnLogo = c.f(cursor, "logo")
            val columnMeta = c.f(cursor, "meta")
            val columnUrl = c.f(cursor, "url")
            val columnUrlLow = c.f(cursor, "url_low")
            val columnUrlHigh = c.f(cursor, "url_high")
            val columnUrlExtraLow = c.f(cursor, "url_extra_low")
            val columnFavorite = c.f(cursor, "is_favorite")
            val columnTimestamp = c.f(cursor, "timestamp")
            val columnPosition = c.f(cursor, "position")
            val columnTag = c.f(cursor, "tag")
            val columnSort = c.f(cursor, "sort")

            val station = Station()
            if (columnKey != -1) {
                station.key = cursor.getString(columnKey)
            }
            if (columnName != -1) {
                // SQL NULL is mapped to null explicitly instead of being passed through getString.
                station.name = if (cursor.isNull(columnName)) null else cursor.getString(columnName)
            }
            if (columnLogo != -1) {
                station.logo = if (cursor.isNull(columnLogo)) null else cursor.getString(columnLogo)
            }
            if (columnMeta != -1) {
                station.meta = if (cursor.isNull(columnMeta)) null else cursor.getString(columnMeta)
            }
            if (columnUrl != -1) {
                station.url = if (cursor.isNull(columnUrl)) null else cursor.getString(columnUrl)
            }
            if (columnUrlLow != -1) {
                station.urlLow = if (cursor.isNull(columnUrlLow)) null else cursor.getString(columnUrlLow)
            }
            if (columnUrlHigh != -1) {
                station.urlHigh = if (cursor.isNull(columnUrlHigh)) null else cursor.getString(columnUrlHigh)
            }
            if (columnUrlExtraLow != -1) {
                station.urlExtraLow = if (cursor.isNull(columnUrlExtraLow)) null else cursor.getString(columnUrlExtraLow)
            }
            if (columnFavorite != -1) {
                // Any non-zero integer counts as favorite, which matches the 1/0 that bindEntity
                // writes.
                station.favorite = cursor.getInt(columnFavorite) != 0
            }
            if (columnTimestamp != -1) {
                station.timestamp = cursor.getLong(columnTimestamp)
            }
            if (columnPosition != -1) {
                station.position = cursor.getInt(columnPosition)
            }
            if (columnTag != -1) {
                station.tag = if (cursor.isNull(columnTag)) null else cursor.getString(columnTag)
            }
            if (columnSort != -1) {
                station.sort = cursor.getInt(columnSort)
            }
            return station
        }
    }
}
