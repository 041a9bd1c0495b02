/*
 * Runs the Room query held in query against the database reached through holder and turns the
 * resulting cursor into a value chosen by kind. Kind 0 reads one integer from the first column of
 * the first row. Kinds 5 to 7 map only the first row to a Station, or give null. Kinds 1 to 4,
 * kinds 8 to 11 and every other value map all rows into an ArrayList of Station with one shared
 * column-to-field mapping. Each path opens its own cursor, in call or in a private helper, and
 * closes it in a finally block, so every call runs the query again. The query is handed to release
 * only from finalize, so it stays usable for repeated calls while the task is still reachable.
 */
package app.db2

import androidx.room.RoomSQLiteQuery
import androidx.room.util.getColumnIndexOrThrow
import java.util.concurrent.Callable

/**
 * Wraps one prepared query as a Callable. holder only supplies the database, query carries the SQL
 * and its bound arguments, and kind is fixed at construction, so a given task always yields the
 * same result shape: an Int, a nullable Station or a list of Station.
 */
class StationQueryTask(val holder: StationDao, val query: RoomSQLiteQuery, val kind: Int) : Callable<Any> {
    /**
     * Declared Any? although the class implements Callable<Any>, because kinds 5 to 7 can return
     * null. Exceptions from the query, from a column lookup or from the empty-result check leave
     * this method only after the open cursor is closed.
     */
    override fun call(): Any? {
        // Every branch returns, so the when ends the method. Kind 0 and the list branches read the
        // cursor inline, and kinds 5 to 11 delegate to the private readers below.
        when (kind) {
            0 -> {
                // A fresh cursor is opened for this call only. The null second argument is the
                // cancellation signal, so the query cannot be cancelled through this call.
                val cursor = holder.database.query(query, null)
                try {
                    // The && short-circuits, so isNull(0) is only asked when moveToFirst found a
                    // row; on an empty cursor the column is never touched.
                    val result = if (cursor.moveToFirst() && !cursor.isNull(0)) {
                        // The value is read by position, not by name, so this branch needs no
                        // particular column name, only that the first selected column holds an
                        // integer.
                        cursor.getInt(0)
                    } else {
                        null
                    }
                    // Null is never returned from this branch. Zero rows and a NULL first value
                    // both end in the throw, with query.sql appended to the message. For example,
                    // a first row whose column 0 holds 3 returns 3, and any further rows or
                    // columns are ignored.
                    return result ?: throw EmptyResultSetException("Query returned empty result set: " + query.sql)
                } finally {
                    // Because the close sits in finally, it also runs when the empty-result
                    // exception is thrown above.
                    cursor.close()
                }
            }

            // Kind 1 builds its Station list inline with the same thirteen columns and the same
            // field mapping as readAllStations. A change to that mapping has to be repeated in
            // every copy in this class, or the kinds will start returning differently filled
            // Station objects from the same rows.
            1 -> {
                val cursor = holder.database.query(query, null)
                try {
                    // All thirteen indexes are resolved once, before the first row is read. If the
                    // cursor lacks any of these names, getColumnIndexOrThrow throws here, so the
                    // caller gets an exception and never a partly built list.
                    val keyIndex = getColumnIndexOrThrow(cursor, "key")
                    val nameIndex = getColumnIndexOrThrow(cursor, "name")
                    val logoIndex = getColumnIndexOrThrow(cursor, "logo")
                    val metaIndex = getColumnIndexOrThrow(cursor, "meta")
                    val urlIndex = getColumnIndexOrThrow(cursor, "url")
                    val urlLowIndex = getColumnIndexOrThrow(cursor, "url_low")
                    val urlHighIndex = getColumnIndexOrThrow(cursor, "url_high")
                    val urlExtraLowIndex = getColumnIndexOrThrow(cursor, "url_extra_low")
                    val isFavoriteIndex = getColumnIndexOrThrow(cursor, "is_favorite")
                    val timestampIndex = getColumnIndexOrThrow(cursor, "timestamp")
                    val positionIndex = getColumnIndexOrThrow(cursor, "position")
                    val tagIndex = getColumnIndexOrThrow(cursor, "tag")
                    val sortIndex = getColumnIndexOrThrow(cursor, "sort")
                    // The capacity is the row count, so the list never grows while filling. For
                    // example, a cursor of 5 rows gives capacity 5 and exactly 5 add calls.
                    val result = ArrayList<Station>(cursor.count)
                    // A new cursor starts before the first row, so the first moveToNext lands on
                    // row one. The loop ends when moveToNext returns false, and rows are added in
                    // cursor order.
                    while (cursor.moveToNext()) {
                        result.add(
                            Station().apply {
                                // key is the only text column read without an isNull check, so
                                // whatever getString yields for it is assigned unchanged.
                                key = cursor.getString(keyIndex)
                                // The isNull test keeps SQL NULL apart from text. A NULL name
                                // becomes null, while an empty string stays an empty string.
                                name = if (cursor.isNull(nameIndex)) null else cursor.getString(nameIndex)
                                logo = if (cursor.isNull(logoIndex)) null else cursor.getString(logoIndex)
                                meta = if (cursor.isNull(metaIndex)) null else cursor.getString(metaIndex)
                                url = if (cursor.isNull(urlIndex)) null else cursor.getString(urlIndex)
                                urlLow = if (cursor.isNull(urlLowIndex)) null else cursor.getString(urlLowIndex)
                                urlHigh = if (cursor.isNull(urlHighIndex)) null else cursor.getString(urlHighIndex)
                                urlExtraLow = if (cursor.isNull(urlExtraLowIndex)) null else cursor.getString(urlExtraLowIndex)
                                // Any nonzero integer counts as a favorite. For example, 1 or 2
                                // gives true and 0 gives false.
                                favorite = (cursor.getInt(isFavoriteIndex) != 0)
                                // timestamp is read as a 64-bit Long, while position and sort are
                                // read as Int. None of the three numeric columns, nor is_favorite,
                                // is checked for NULL.
                                timestamp = cursor.getLong(timestampIndex)
                                position = cursor.getInt(positionIndex)
                                tag = if (cursor.isNull(tagIndex)) null else cursor.getString(tagIndex)
                                sort = cursor.getInt(sortIndex)
                            }
                        )
                    }
                    // With zero rows this returns an empty list, not null and not an exception.
                    // That differs from kind 0, which throws on an empty cursor.
                    return result
                } finally {
                    cursor.close()
                }
            }

            // Kind 2 produces the same list shape as kind 1. Within this class, only the value of
            // kind separates the two, and the rows themselves come from whatever SQL query holds.
            2 -> {
                val cursor = holder.database.query(query, null)
                try {
                    val keyIndex = getColumnIndexOrThrow(cursor, "key")
                    val nameIndex = getColumnIndexOrThrow(cursor, "name")
                    val logoIndex = getColumnIndexOrThrow(cursor, "logo")
                    val metaIndex = getColumnIndexOrThrow(cursor, "meta")
                    val urlIndex = getColumnIndexOrThrow(cursor, "url")
                    val urlLowIndex = getColumnIndexOrThrow(cursor, "url_low")
                    val urlHighIndex = getColumnIndexOrThrow(cursor, "url_high")
                    val urlExtraLowIndex = getColumnIndexOrThrow(cursor, "url_extra_low")
                    val isFavoriteIndex = getColumnIndexOrThrow(cursor, "is_favorite")
                    val timestampIndex = getColumnIndexOrThrow(cursor, "timestamp")
                    val positionIndex = getColumnIndexOrThrow(cursor, "position")
                    val tagIndex = getColumnIndexOrThrow(cursor, "tag")
                    val sortIndex = getColumnIndexOrThrow(cursor, "sort")
                    // Reading count before the loop forces the row count to be known before any
                    // Station is created. Because the capacity comes from it, a zero-row cursor
                    // gives a list of capacity 0.
                    val result = ArrayList<Station>(cursor.count)
                    while (cursor.moveToNext()) {
                        result.add(
                            Station().apply {
                                key = cursor.getString(keyIndex)
                                name = if (cursor.isNull(nameIndex)) null else cursor.getString(nameIndex)
                                logo = if (cursor.isNull(logoIndex)) null else cursor.getString(logoIndex)
                                meta = if (cursor.isNull(metaIndex)) null else cursor.getString(metaIndex)
                                url = if (cursor.isNull(urlIndex)) null else cursor.getString(urlIndex)
                                urlLow = if (cursor.isNull(urlLowIndex)) null else cursor.getString(urlLowIndex)
                                urlHigh = if (cursor.isNull(urlHighIndex)) null else cursor.getString(urlHighIndex)
                                urlExtraLow = if (cursor.isNull(urlExtraLowIndex)) null else cursor.getString(urlExtraLowIndex)
                                // The same nonzero rule applies as in kind 1. A stored 1 gives
                                // favorite true, so toggling a station means writing 0 or a
                                // nonzero value to is_favorite.
                                favorite = (cursor.getInt(isFavoriteIndex) != 0)
                                timestamp = cursor.getLong(timestampIndex)
                                position = cursor.getInt(positionIndex)
                                tag = if (cursor.isNull(tagIndex)) null else cursor.getString(tagIndex)
                                sort = cursor.getInt(sortIndex)
                            }
                        )
                    }
                    return result
                } finally {
                    cursor.close()
                }
            }

            // Kind 3 is another inline copy of the full-list mapping. It throws on a missing
            // column and gives an empty list on zero rows, exactly like kinds 1 and 2.
            3 -> {
                val cursor = holder.database.query(query, null)
                try {
                    val keyIndex = getColumnIndexOrThrow(cursor, "key")
                    val nameIndex = getColumnIndexOrThrow(cursor, "name")
                    val logoIndex = getColumnIndexOrThrow(cursor, "logo")
                    val metaIndex = getColumnIndexOrThrow(cursor, "meta")
                    val urlIndex = getColumnIndexOrThrow(cursor, "url")
                    val urlLowIndex = getColumnIndexOrThrow(cursor, "url_low")
                    val urlHighIndex = getColumnIndexOrThrow(cursor, "url_high")
                    val urlExtraLowIndex = getColumnIndexOrThrow(cursor, "url_extra_low")
                    val isFavoriteIndex = getColumnIndexOrThrow(cursor, "is_favorite")
                    val timestampIndex = getColumnIndexOrThrow(cursor, "timestamp")
                    val positionIndex = getColumnIndexOrThrow(cursor, "position")
                    val tagIndex = getColumnIndexOrThrow(cursor, "tag")
                    val sortIndex = getColumnIndexOrThrow(cursor, "sort")
                    val result = ArrayList<Station>(cursor.count)
                    while (cursor.moveToNext()) {
                        result.add(
                            Station().apply {
                                // As in the other copies, key is read with getString directly and
                                // has no null fallback.
                                key = cursor.getString(keyIndex)
                                name = if (cursor.isNull(nameIndex)) null else cursor.getString(nameIndex)
                                logo = if (cursor.isNull(logoIndex)) null else cursor.getString(logoIndex)
                                meta = if (cursor.isNull(metaIndex)) null else cursor.getString(metaIndex)
                                url = if (cursor.isNull(urlIndex)) null else cursor.getString(urlIndex)
                                urlLow = if (cursor.isNull(urlLowIndex)) null else cursor.getString(urlLowIndex)
                                urlHigh = if (cursor.isNull(urlHighIndex)) null else cursor.getString(urlHighIndex)
                                urlExtraLow = if (cursor.isNull(urlExtraLowIndex)) null else cursor.getString(urlExtraLowIndex)
                                favorite = (cursor.getInt(isFavoriteIndex) != 0)
                                timestamp = cursor.getLong(timestampIndex)
                                position = cursor.getInt(positionIndex)
                                tag = if (cursor.isNull(tagIndex)) null else cursor.getString(tagIndex)
                                sort = cursor.getInt(sortIndex)
                            }
                        )
                    }
                    return result
                } finally {
                    cursor.close()
                }
            }

            // Kind 4 repeats the same inline mapping. Its result has the same element type and
            // order as the lists from kinds 1 to 3 and 8 to 11.
            4 -> {
                val cursor = holder.database.query(query, null)
                try {
                    val keyIndex = getColumnIndexOrThrow(cursor, "key")
                    val nameIndex = getColumnIndexOrThrow(cursor, "name")
                    val logoIndex = getColumnIndexOrThrow(cursor, "logo")
                    val metaIndex = getColumnIndexOrThrow(cursor, "meta")
                    val urlIndex = getColumnIndexOrThrow(cursor, "url")
                    val urlLowIndex = getColumnIndexOrThrow(cursor, "url_low")
                    val urlHighIndex = getColumnIndexOrThrow(cursor, "url_high")
                    val urlExtraLowIndex = getColumnIndexOrThrow(cursor, "url_extra_low")
                    val isFavoriteIndex = getColumnIndexOrThrow(cursor, "is_favorite")
                    val timestampIndex = getColumnIndexOrThrow(cursor, "timestamp")
                    val positionIndex = getColumnIndexOrThrow(cursor, "position")
                    val tagIndex = getColumnIndexOrThrow(cursor, "tag")
                    val sortIndex = getColumnIndexOrThrow(cursor, "sort")
                    val result = ArrayList<Station>(cursor.count)
                    while (cursor.moveToNext()) {
                        result.add(
                            Station().apply {
                                key = cursor.getString(keyIndex)
                                name = if (cursor.isNull(nameIndex)) null else cursor.getString(nameIndex)
                                logo = if (cursor.isNull(logoIndex)) null else cursor.getString(logoIndex)
                                meta = if (cursor.isNull(metaIndex)) null else cursor.getString(metaIndex)
                                url = if (cursor.isNull(urlIndex)) null else cursor.getString(urlIndex)
                                urlLow = if (cursor.isNull(urlLowIndex)) null else cursor.getString(urlLowIndex)
                                urlHigh = if (cursor.isNull(urlHighIndex)) null else cursor.getString(urlHighIndex)
                                urlExtraLow = if (cursor.isNull(urlExtraLowIndex)) null else cursor.getString(urlExtraLowIndex)
                                // A value of 0 in is_favorite yields false. Any other integer
                                // yields true.
                                favorite = (cursor.getInt(isFavoriteIndex) != 0)
                                timestamp = cursor.getLong(timestampIndex)
                                position = cursor.getInt(positionIndex)
                                tag = if (cursor.isNull(tagIndex)) null else cursor.getString(tagIndex)
                                sort = cursor.getInt(sortIndex)
                            }
                        )
                    }
                    // Like every list branch, this returns as soon as the loop ends, and the
                    // finally block below then closes the cursor.
                    return result
                } finally {
                    cursor.close()
                }
            }

            // Kinds 5, 6 and 7 each hand off to a first-row reader. Each returns a Station for the
            // first row, or null when the query finds nothing.
            5 -> {
                return readFirstStation()
            }

            6 -> {
                return readFirstStationAlt()
            }

            7 -> {
                return readFirstStationOther()
            }

            // Kinds 8 to 11 each hand off to a full-list reader. Each reader opens its own cursor
            // from query and returns every row as a Station.
            8 -> {
                return readAllStations()
            }

            9 -> {
                return readAllStationsAlt()
            }

            10 -> {
                return readAllStationsOther()
            }

            11 -> {
                return readAllStationsLast()
            }

            else -> {
                // Any kind outside 0 to 11, negative values included, lands here and is answered
                // with the full Station list, so an unexpected kind yields a list rather than an
                // error.
                val cursor = holder.database.query(query, null)
                try {
                    val keyIndex = getColumnIndexOrThrow(cursor, "key")
                    val nameIndex = getColumnIndexOrThrow(cursor, "name")
                    val logoIndex = getColumnIndexOrThrow(cursor, "logo")
                    val metaIndex = getColumnIndexOrThrow(cursor, "meta")
                    val urlIndex = getColumnIndexOrThrow(cursor, "url")
                    val urlLowIndex = getColumnIndexOrThrow(cursor, "url_low")
                    val urlHighIndex = getColumnIndexOrThrow(cursor, "url_high")
                    val urlExtraLowIndex = getColumnIndexOrThrow(cursor, "url_extra_low")
                    val isFavoriteIndex = getColumnIndexOrThrow(cursor, "is_favorite")
                    val timestampIndex = getColumnIndexOrThrow(cursor, "timestamp")
                    val positionIndex = getColumnIndexOrThrow(cursor, "position")
                    val tagIndex = getColumnIndexOrThrow(cursor, "tag")
                    val sortIndex = getColumnIndexOrThrow(cursor, "sort")
                    // Same sizing as the other list branches. For example, a cursor of 3 rows
                    // gives capacity 3 and a list of three Station objects.
                    val result = ArrayList<Station>(cursor.count)
                    while (cursor.moveToNext()) {
                        result.add(
                            Station().apply {
                                key = cursor.getString(keyIndex)
                                name = if (cursor.isNull(nameIndex)) null else cursor.getString(nameIndex)
                                logo = if (cursor.isNull(logoIndex)) null else cursor.getString(logoIndex)
                                meta = if (cursor.isNull(metaIndex)) null else cursor.getString(metaIndex)
                                url = if (cursor.isNull(urlIndex)) null else cursor.getString(urlIndex)
                                urlLow = if (cursor.isNull(urlLowIndex)) null else cursor.getString(urlLowIndex)
                                urlHigh = if (cursor.isNull(urlHighIndex)) null else cursor.getString(urlHighIndex)
                                urlExtraLow = if (cursor.isNull(urlExtraLowIndex)) null else cursor.getString(urlExtraLowIndex)
                                favorite = (cursor.getInt(isFavoriteIndex) != 0)
                                timestamp = cursor.getLong(timestampIndex)
                                position = cursor.getInt(positionIndex)
                                tag = if (cursor.isNull(tagIndex)) null else cursor.getString(tagIndex)
                                sort = cursor.getInt(sortIndex)
                            }
                        )
                    }
                    return result
                } finally {
                    // Closing in finally releases the cursor whether the mapping finished or a
                    // column lookup threw.
                    cursor.close()
                }
            }
        }
    }

    /**
     * Reads only the first row as a Station and returns null if there is none. It is used for kind
     * 5.
     */
    private fun readFirstStation(): Station? {
        val cursor = holder.database.query(query, null)

        try {
            // The indexes are looked up before moveToFirst, so a result without one of these
            // columns throws even when it has no rows at all.
            val keyIndex = getColumnIndexOrThrow(cursor, "key")
            val nameIndex = getColumnIndexOrThrow(cursor, "name")
            val logoIndex = getColumnIndexOrThrow(cursor, "logo")
            val metaIndex = getColumnIndexOrThrow(cursor, "meta")
            val urlIndex = getColumnIndexOrThrow(cursor, "url")
            val urlLowIndex = getColumnIndexOrThrow(cursor, "url_low")
            val urlHighIndex = getColumnIndexOrThrow(cursor, "url_high")
            val urlExtraLowIndex = getColumnIndexOrThrow(cursor, "url_extra_low")
            val isFavoriteIndex = getColumnIndexOrThrow(cursor, "is_favorite")
            val timestampIndex = getColumnIndexOrThrow(cursor, "timestamp")
            val positionIndex = getColumnIndexOrThrow(cursor, "position")
            val tagIndex = getColumnIndexOrThrow(cursor, "tag")
            val sortIndex = getColumnIndexOrThrow(cursor, "sort")
            // Only the first row is mapped. For example, a cursor of 4 rows returns a Station
            // built from row one, and rows two to four are never read.
            return if (cursor.moveToFirst()) {
                Station().apply {
                    key = cursor.getString(keyIndex)
                    name = if (cursor.isNull(nameIndex)) null else cursor.getString(nameIndex)
                    logo = if (cursor.isNull(logoIndex)) null else cursor.getString(logoIndex)
                    meta = if (cursor.isNull(metaIndex)) null else cursor.getString(metaIndex)
                    url = if (cursor.isNull(urlIndex)) null else cursor.getString(urlIndex)
                    urlLow = if (cursor.isNull(urlLowIndex)) null else cursor.getString(urlLowIndex)
                    urlHigh = if (cursor.isNull(urlHighIndex)) null else cursor.getString(urlHighIndex)
                    urlExtraLow = if (cursor.isNull(urlExtraLowIndex)) null else cursor.getString(urlExtraLowIndex)
                    favorite = (cursor.getInt(isFavoriteIndex) != 0)
                    timestamp = cursor.getLong(timestampIndex)
                    position = cursor.getInt(positionIndex)
                    tag = if (cursor.isNull(tagIndex)) null else cursor.getString(tagIndex)
                    sort = cursor.getInt(sortIndex)
                }
            } else {
                // An empty result gives null here, whereas kind 0 throws on an empty result.
                // Callers of kinds 5 to 7 must therefore handle null.
                null
            }
        } finally {
            cursor.close()
        }
    }

    /**
     * Same body as readFirstStation, with the same null-on-empty rule. It is used for kind 6.
     */
    private fun readFirstStationAlt(): Station? {
        val cursor = holder.database.query(query, null)

        try {
            val keyIndex = getColumnIndexOrThrow(cursor, "key")
            val nameIndex = getColumnIndexOrThrow(cursor, "name")
            val logoIndex = getColumnIndexOrThrow(cursor, "logo")
            val metaIndex = getColumnIndexOrThrow(cursor, "meta")
            val urlIndex = getColumnIndexOrThrow(cursor, "url")
            val urlLowIndex = getColumnIndexOrThrow(cursor, "url_low")
            val urlHighIndex = getColumnIndexOrThrow(cursor, "url_high")
            val urlExtraLowIndex = getColumnIndexOrThrow(cursor, "url_extra_low")
            val isFavoriteIndex = getColumnIndexOrThrow(cursor, "is_favorite")
            val timestampIndex = getColumnIndexOrThrow(cursor, "timestamp")
            val positionIndex = getColumnIndexOrThrow(cursor, "position")
            val tagIndex = getColumnIndexOrThrow(cursor, "tag")
            val sortIndex = getColumnIndexOrThrow(cursor, "sort")
            // moveToFirst both positions the cursor and reports whether any row exists, so no
            // separate count check is needed.
            return if (cursor.moveToFirst()) {
                Station().apply {
                    key = cursor.getString(keyIndex)
                    name = if (cursor.isNull(nameIndex)) null else cursor.getString(nameIndex)
                    logo = if (cursor.isNull(logoIndex)) null else cursor.getString(logoIndex)
                    meta = if (cursor.isNull(metaIndex)) null else cursor.getString(metaIndex)
                    url = if (cursor.isNull(urlIndex)) null else cursor.getString(urlIndex)
                    urlLow = if (cursor.isNull(urlLowIndex)) null else cursor.getString(urlLowIndex)
                    urlHigh = if (cursor.isNull(urlHighIndex)) null else cursor.getString(urlHighIndex)
                    urlExtraLow = if (cursor.isNull(urlExtraLowIndex)) null else cursor.getString(urlExtraLowIndex)
                    favorite = (cursor.getInt(isFavoriteIndex) != 0)
                    timestamp = cursor.getLong(timestampIndex)
                    position = cursor.getInt(positionIndex)
                    tag = if (cursor.isNull(tagIndex)) null else cursor.getString(tagIndex)
                    sort = cursor.getInt(sortIndex)
                }
            } else {
                null
            }
        } finally {
            cursor.close()
        }
    }

    /**
     * Same body as readFirstStation. It is used for kind 7 and shares that reader's rules for a
     * missing column and for an empty result.
     */
    private fun readFirstStationOther(): Station? {
        val cursor = holder.database.query(query, null)

        try {
            val keyIndex = getColumnIndexOrThrow(cursor, "key")
            val nameIndex = getColumnIndexOrThrow(cursor, "name")
            val logoIndex = getColumnIndexOrThrow(cursor, "logo")
            val metaIndex = getColumnIndexOrThrow(cursor, "meta")
            val urlIndex = getColumnIndexOrThrow(cursor, "url")
            val urlLowIndex = getColumnIndexOrThrow(cursor, "url_low")
            val urlHighIndex = getColumnIndexOrThrow(cursor, "url_high")
            val urlExtraLowIndex = getColumnIndexOrThrow(cursor, "url_extra_low")
            val isFavoriteIndex = getColumnIndexOrThrow(cursor, "is_favorite")
            val timestampIndex = getColumnIndexOrThrow(cursor, "timestamp")
            val positionIndex = getColumnIndexOrThrow(cursor, "position")
            val tagIndex = getColumnIndexOrThrow(cursor, "tag")
            val sortIndex = getColumnIndexOrThrow(cursor, "sort")
            // If the query returns more than one row, the surplus is silently ignored rather than
            // reported.
            return if (cursor.moveToFirst()) {
                Station().apply {
                    key = cursor.getString(keyIndex)
                    name = if (cursor.isNull(nameIndex)) null else cursor.getString(nameIndex)
                    logo = if (cursor.isNull(logoIndex)) null else cursor.getString(logoIndex)
                    meta = if (cursor.isNull(metaIndex)) null else cursor.getString(metaIndex)
                    url = if (cursor.isNull(urlIndex)) null else cursor.getString(urlIndex)
                    urlLow = if (cursor.isNull(urlLowIndex)) null else cursor.getString(urlLowIndex)
                    urlHigh = if (cursor.isNull(urlHighIndex)) null else cursor.getString(urlHighIndex)
                    urlExtraLow = if (cursor.isNull(urlExtraLowIndex)) null else cursor.getString(urlExtraLowIndex)
                    favorite = (cursor.getInt(isFavoriteIndex) != 0)
                    timestamp = cursor.getLong(timestampIndex)
                    position = cursor.getInt(positionIndex)
                    tag = if (cursor.isNull(tagIndex)) null else cursor.getString(tagIndex)
                    sort = cursor.getInt(sortIndex)
                }
            } else {
                null
            }
        } finally {
            cursor.close()
        }
    }

    /**
     * Maps every row of the cursor to a Station and returns the list, which is empty when there
     * are no rows. It is used for kind 8.
     */
    private fun readAllStations(): ArrayList<Station> {
        val cursor = holder.database.query(query, null)

        try {
            val keyIndex = getColumnIndexOrThrow(cursor, "key")
            val nameIndex = getColumnIndexOrThrow(cursor, "name")
            val logoIndex = getColumnIndexOrThrow(cursor, "logo")
            val metaIndex = getColumnIndexOrThrow(cursor, "meta")
            val urlIndex = getColumnIndexOrThrow(cursor, "url")
            val urlLowIndex = getColumnIndexOrThrow(cursor, "url_low")
            val urlHighIndex = getColumnIndexOrThrow(cursor, "url_high")
            val urlExtraLowIndex = getColumnIndexOrThrow(cursor, "url_extra_low")
            val isFavoriteIndex = getColumnIndexOrThrow(cursor, "is_favorite")
            val timestampIndex = getColumnIndexOrThrow(cursor, "timestamp")
            val positionIndex = getColumnIndexOrThrow(cursor, "position")
            val tagIndex = getColumnIndexOrThrow(cursor, "tag")
            val sortIndex = getColumnIndexOrThrow(cursor, "sort")
            val result = ArrayList<Station>(cursor.count)

            while (cursor.moveToNext()) {
                // Each Station is filled completely inside apply before it is added, so the list
                // never holds a half-set item.
                val item = Station().apply {
                    key = cursor.getString(keyIndex)
                    name = if (cursor.isNull(nameIndex)) null else cursor.getString(nameIndex)
                    logo = if (cursor.isNull(logoIndex)) null else cursor.getString(logoIndex)
                    meta = if (cursor.isNull(metaIndex)) null else cursor.getString(metaIndex)
                    url = if (cursor.isNull(urlIndex)) null else cursor.getString(urlIndex)
                    urlLow = if (cursor.isNull(urlLowIndex)) null else cursor.getString(urlLowIndex)
                    urlHigh = if (cursor.isNull(urlHighIndex)) null else cursor.getString(urlHighIndex)
                    urlExtraLow = if (cursor.isNull(urlExtraLowIndex)) null else cursor.getString(urlExtraLowIndex)
                    favorite = (cursor.getInt(isFavoriteIndex) != 0)
                    timestamp = cursor.getLong(timestampIndex)
                    position = cursor.getInt(positionIndex)
                    tag = if (cursor.isNull(tagIndex)) null else cursor.getString(tagIndex)
                    sort = cursor.getInt(sortIndex)
                }
                // Adding in loop order keeps the list in the same order as the cursor rows.
                result.add(item)
            }
            return result
        } finally {
            cursor.close()
        }
    }

    /**
     * Same body as readAllStations. It is used for kind 9.
     */
    private fun readAllStationsAlt(): ArrayList<Station> {
        val cursor = holder.database.query(query, null)

        try {
            val keyIndex = getColumnIndexOrThrow(cursor, "key")
            val nameIndex = getColumnIndexOrThrow(cursor, "name")
            val logoIndex = getColumnIndexOrThrow(cursor, "logo")
            val metaIndex = getColumnIndexOrThrow(cursor, "meta")
            val urlIndex = getColumnIndexOrThrow(cursor, "url")
            val urlLowIndex = getColumnIndexOrThrow(cursor, "url_low")
            val urlHighIndex = getColumnIndexOrThrow(cursor, "url_high")
            val urlExtraLowIndex = getColumnIndexOrThrow(cursor, "url_extra_low")
            val isFavoriteIndex = getColumnIndexOrThrow(cursor, "is_favorite")
            val timestampIndex = getColumnIndexOrThrow(cursor, "timestamp")
            val positionIndex = getColumnIndexOrThrow(cursor, "position")
            val tagIndex = getColumnIndexOrThrow(cursor, "tag")
            val sortIndex = getColumnIndexOrThrow(cursor, "sort")
            val result = ArrayList<Station>(cursor.count)

            while (cursor.moveToNext()) {
                // Same per-row mapping as the other readers. For example, a row with tag NULL and
                // sort 7 yields tag null and sort 7.
                val item = Station().apply {
                    key = cursor.getString(keyIndex)
                    name = if (cursor.isNull(nameIndex)) null else cursor.getString(nameIndex)
                    logo = if (cursor.isNull(logoIndex)) null else cursor.getString(logoIndex)
                    meta = if (cursor.isNull(metaIndex)) null else cursor.getString(metaIndex)
                    url = if (cursor.isNull(urlIndex)) null else cursor.getString(urlIndex)
                    urlLow = if (cursor.isNull(urlLowIndex)) null else cursor.getString(urlLowIndex)
                    urlHigh = if (cursor.isNull(urlHighIndex)) null else cursor.getString(urlHighIndex)
                    urlExtraLow = if (cursor.isNull(urlExtraLowIndex)) null else cursor.getString(urlExtraLowIndex)
                    favorite = (cursor.getInt(isFavoriteIndex) != 0)
                    timestamp = cursor.getLong(timestampIndex)
                    position = cursor.getInt(positionIndex)
                    tag = if (cursor.isNull(tagIndex)) null else cursor.getString(tagIndex)
                    sort = cursor.getInt(sortIndex)
                }
                result.add(item)
            }
            return result
        } finally {
            cursor.close()
        }
    }

    /**
     * Same body as readAllStations. It is used for kind 10.
     */
    private fun readAllStationsOther(): ArrayList<Station> {
        val cursor = holder.database.query(query, null)

        try {
            val keyIndex = getColumnIndexOrThrow(cursor, "key")
            val nameIndex = getColumnIndexOrThrow(cursor, "name")
            val logoIndex = getColumnIndexOrThrow(cursor, "logo")
            val metaIndex = getColumnIndexOrThrow(cursor, "meta")
            val urlIndex = getColumnIndexOrThrow(cursor, "url")
            val urlLowIndex = getColumnIndexOrThrow(cursor, "url_low")
            val urlHighIndex = getColumnIndexOrThrow(cursor, "url_high")
            val urlExtraLowIndex = getColumnIndexOrThrow(cursor, "url_extra_low")
            val isFavoriteIndex = getColumnIndexOrThrow(cursor, "is_favorite")
            val timestampIndex = getColumnIndexOrThrow(cursor, "timestamp")
            val positionIndex = getColumnIndexOrThrow(cursor, "position")
            val tagIndex = getColumnIndexOrThrow(cursor, "tag")
            val sortIndex = getColumnIndexOrThrow(cursor, "sort")
            // The capacity equals the row count. For example, a cursor of 0 rows gives an empty
            // list of capacity 0.
            val result = ArrayList<Station>(cursor.count)

            while (cursor.moveToNext()) {
                val item = Station().apply {
                    key = cursor.getString(keyIndex)
                    name = if (cursor.isNull(nameIndex)) null else cursor.getString(nameIndex)
                    logo = if (cursor.isNull(logoIndex)) null else cursor.getString(logoIndex)
                    meta = if (cursor.isNull(metaIndex)) null else cursor.getString(metaIndex)
                    url = if (cursor.isNull(urlIndex)) null else cursor.getString(urlIndex)
                    urlLow = if (cursor.isNull(urlLowIndex)) null else cursor.getString(urlLowIndex)
                    urlHigh = if (cursor.isNull(urlHighIndex)) null else cursor.getString(urlHighIndex)
                    urlExtraLow = if (cursor.isNull(urlExtraLowIndex)) null else cursor.getString(urlExtraLowIndex)
                    favorite = (cursor.getInt(isFavoriteIndex) != 0)
                    timestamp = cursor.getLong(timestampIndex)
                    position = cursor.getInt(positionIndex)
                    tag = if (cursor.isNull(tagIndex)) null else cursor.getString(tagIndex)
                    sort = cursor.getInt(sortIndex)
                }
                result.add(item)
            }
            return result
        } finally {
            cursor.close()
        }
    }

    /**
     * Same body as readAllStations. It is used for kind 11.
     */
    private fun readAllStationsLast(): ArrayList<Station> {
        val cursor = holder.database.query(query, null)

        try {
            val keyIndex = getColumnIndexOrThrow(cursor, "key")
            val nameIndex = getColumnIndexOrThrow(cursor, "name")
            val logoIndex = getColumnIndexOrThrow(cursor, "logo")
            val metaIndex = getColumnIndexOrThrow(cursor, "meta")
            val urlIndex = getColumnIndexOrThrow(cursor, "url")
            val urlLowIndex = getColumnIndexOrThrow(cursor, "url_low")
            val urlHighIndex = getColumnIndexOrThrow(cursor, "url_high")
            val urlExtraLowIndex = getColumnIndexOrThrow(cursor, "url_extra_low")
            val isFavoriteIndex = getColumnIndexOrThrow(cursor, "is_favorite")
            val timestampIndex = getColumnIndexOrThrow(cursor, "timestamp")
            val positionIndex = getColumnIndexOrThrow(cursor, "position")
            val tagIndex = getColumnIndexOrThrow(cursor, "tag")
            val sortIndex = getColumnIndexOrThrow(cursor, "sort")
            val result = ArrayList<Station>(cursor.count)

            while (cursor.moveToNext()) {
                val item = Station().apply {
                    key = cursor.getString(keyIndex)
                    name = if (cursor.isNull(nameIndex)) null else cursor.getString(nameIndex)
                    logo = if (cursor.isNull(logoIndex)) null else cursor.getString(logoIndex)
                    meta = if (cursor.isNull(metaIndex)) null else cursor.getString(metaIndex)
                    url = if (cursor.isNull(urlIndex)) null else cursor.getString(urlIndex)
                    urlLow = if (cursor.isNull(urlLowIndex)) null else cursor.getString(urlLowIndex)
                    urlHigh = if (cursor.isNull(urlHighIndex)) null else cursor.getString(urlHighIndex)
                    urlExtraLow = if (cursor.isNull(urlExtraLowIndex)) null else cursor.getString(urlExtraLowIndex)
                    favorite = (cursor.getInt(isFavoriteIndex) != 0)
                    timestamp = cursor.getLong(timestampIndex)
                    position = cursor.getInt(positionIndex)
                    tag = if (cursor.isNull(tagIndex)) null else cursor.getString(tagIndex)
                    sort = cursor.getInt(sortIndex)
                }
                // Rows keep their cursor order, so the first Station in the list comes from the
                // first row.
                result.add(item)
            }
            return result
        } finally {
            cursor.close()
        }
    }

    // Releases the query once this task is garbage collected.
    fun finalize() {
        // Every branch, including else, makes the same release call, so the query is released
        // whatever value kind holds. While the task remains reachable, call may keep running the
        // query.
        when (kind) {
            0 -> query.release()
            1 -> query.release()
            2 -> query.release()
            3 -> query.release()
            4 -> query.release()
            5 -> query.release()
            6 -> query.release()
            7 -> query.release()
            8 -> query.release()
            9 -> query.release()
            10 -> query.release()
            11 -> query.release()
            else -> query.release()
        }
    }
}
