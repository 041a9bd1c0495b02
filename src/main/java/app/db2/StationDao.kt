/*
 * Reads and writes the stations table of a StationDatabase. Writes go through StationStatement
 * objects created once per DAO and chosen by kind, while reads build a RoomSQLiteQuery and wrap a
 * StationQueryTask in an RxJava Single, Maybe or Observable that runs only when subscribed.
 * observe turns the database's invalidation tracker into a stream that reruns a query after each
 * write to stations. readStation maps one cursor row to a Station and keeps the defaults for any
 * column the query lacks.
 */
package app.db2

import android.database.Cursor
import androidx.room.InvalidationTracker
import androidx.room.RoomSQLiteQuery
import androidx.room.util.getColumnIndex
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.Callable
import ru.jalvebex.core.db.StationDatabase

class StationDao(@JvmField val database: StationDatabase) {

    /**
     * Kind 0, the INSERT OR ABORT statement; replaceAll reuses it for every row.
     */
    @JvmField val insertStatement = StationStatement(database, 0)

    init {
        // Statement for deleting all stations is created but not kept
        StationStatement(database, 1)
    }

    /**
     * These numbers pick the SQL in StationStatement.createQuery, so changing one changes what the
     * field runs; kind 8 falls to the delete-by-key branch.
     */
    @JvmField val deleteNonSpecialStatement = StationStatement(database, 2)
    @JvmField val deleteSpecialStatement = StationStatement(database, 3)
    @JvmField val toggleFavoriteStatement = StationStatement(database, 4)
    @JvmField val updateSortStatement = StationStatement(database, 5)
    @JvmField val updateUrlsStatement = StationStatement(database, 6)
    @JvmField val updateTagStatement = StationStatement(database, 7)
    @JvmField val deleteByKeyStatement = StationStatement(database, 8)

    /**
     * Inserts only and removes nothing. All rows share one transaction: if any insert throws,
     * setTransactionSuccessful is skipped and endTransaction rolls back every row of this call.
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

    /**
     * The queries. Kind of [StationQueryTask]: 0 a count, 5 to 7 one station or none, the others a
     * list. Lists observed here are read again whenever the stations table changes.
     */
    fun countStations(): Single<Int> {
        val query = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM stations", 0)
        // The query runs on subscribe, not here; the cast assumes kind 0 yields an Int.
        return Single.fromCallable(StationQueryTask(this, query, 0)).map { it as Int }
    }

    fun getStation(key: String): Maybe<Station> {
        val query = RoomSQLiteQuery.acquire("SELECT * FROM stations WHERE `key` = ?", 1)
        query.bindString(1, key)
        // Maybe.fromCallable completes empty when the callable returns null, so an unknown key
        // gives no value rather than an error.
        return Maybe.fromCallable(StationQueryTask(this, query, 5)).map { it as Station }
    }

    fun observeStation(key: String): Observable<List<Station>> {
        val query = RoomSQLiteQuery.acquire("SELECT * FROM stations WHERE `key` = ?", 1)
        query.bindString(1, key)
        // Emits a list of zero or one station, again after every change to the table.
        return observe(StationQueryTask(this, query, 8))
    }

    fun getStations(): Observable<List<Station>> =
        observe(StationQueryTask(this, RoomSQLiteQuery.acquire("SELECT * FROM stations ORDER BY position", 0), 9))

    /**
     * Stations with an explicit sort come first; those left at Integer.MAX_VALUE follow in list
     * position order.
     */
    fun getFavorites(): Observable<List<Station>> =
        observe(StationQueryTask(this, RoomSQLiteQuery.acquire("SELECT * FROM stations WHERE is_favorite = 1 ORDER BY sort ASC, position ASC", 0), 10))

    /**
     * Same SQL as getFavorites, run through task kind 11 instead of 10.
     */
    fun observeFavorites(): Observable<List<Station>> =
        observe(StationQueryTask(this, RoomSQLiteQuery.acquire("SELECT * FROM stations WHERE is_favorite = 1 ORDER BY sort ASC, position ASC", 0), 11))

    /** All stations in list order, read once. */
    fun observeStations(): Single<List<Station>> {
        val query = RoomSQLiteQuery.acquire("SELECT * FROM stations ORDER BY position", 0)
        @Suppress("UNCHECKED_CAST")
        return Single.fromCallable(StationQueryTask(this, query, 1)).map { it as List<Station> }
    }

    fun searchStations(query: String): Observable<List<Station>> {
        // SQL concatenation wraps the argument as %query%; a % or _ inside query also acts as a
        // wildcard because no ESCAPE clause is given.
        val roomQuery = RoomSQLiteQuery.acquire("SELECT * FROM stations WHERE name LIKE '%' || ? || '%' ORDER BY position", 1)
        roomQuery.bindString(1, query)
        return observe(StationQueryTask(this, roomQuery, 3))
    }

    /**
     * Like the other writes below, nothing touches the database until the Completable is
     * subscribed.
     */
    fun updateTag(tag: String?, key: String): Completable =
        Completable.fromCallable(StationFieldUpdateTask(this, tag, key))

    fun updateStation(name: String, logo: String, url: String, key: String): Completable =
        Completable.fromCallable(StationMetadataUpdateTask(this, name, logo, url, key))

    fun deleteStation(key: String): Completable = Completable.fromCallable(StationUpdateTask(this, key, 0))

    fun toggleFavorite(key: String): Completable = Completable.fromCallable(StationUpdateTask(this, key, 1))

    // Runs the callable on subscribe and again each time the invalidation tracker reports a write
    // to the stations table, until disposed; as with Room's own observable queries, on the
    // database's query executor, whichever thread subscribes.
    @Suppress("UNCHECKED_CAST")
    private fun observe(callable: Callable<Any>): Observable<List<Station>> {
        // Subscribing, disposing and running the query all happen on this one executor-backed
        // scheduler, so the tracker's callback thread never runs the query.
        val scheduler = Schedulers.from(database.queryExecutor)
        // The emitted values are only triggers; map ignores them and reruns the callable.
        return Observable.create<Any> { emitter ->
            val observer = object : InvalidationTracker.Observer("stations") {
                override fun onInvalidated(tables: Set<String>) = emitter.onNext(tables)
            }
            database.invalidationTracker.addObserver(observer)
            // Disposal removes the tracker observer; without this it would keep the emitter alive
            // and fire after disposal.
            emitter.setCancellable { database.invalidationTracker.removeObserver(observer) }
            // Initial trigger, so subscribers get the current rows at once instead of waiting for
            // the first write.
            emitter.onNext(Unit)
        }.subscribeOn(scheduler).unsubscribeOn(scheduler).observeOn(scheduler).map { callable.call() as List<Station> }
    }

    companion object {
        @JvmStatic
        fun readStation(dao: StationDao, cursor: Cursor): Station {
            val columnKey = getColumnIndex(cursor, "key")
            val columnName = getColumnIndex(cursor, "name")
            val columnLogo = getColumnIndex(cursor, "logo")
            val columnMeta = getColumnIndex(cursor, "meta")
            val columnUrl = getColumnIndex(cursor, "url")
            val columnUrlLow = getColumnIndex(cursor, "url_low")
            val columnUrlHigh = getColumnIndex(cursor, "url_high")
            val columnUrlExtraLow = getColumnIndex(cursor, "url_extra_low")
            val columnFavorite = getColumnIndex(cursor, "is_favorite")
            val columnTimestamp = getColumnIndex(cursor, "timestamp")
            val columnPosition = getColumnIndex(cursor, "position")
            val columnTag = getColumnIndex(cursor, "tag")
            val columnSort = getColumnIndex(cursor, "sort")

            val station = Station()
            if (columnKey != -1) {
                station.key = cursor.getString(columnKey)
            }
            if (columnName != -1) {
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
                // Any non-zero stored value reads as a favorite.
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
