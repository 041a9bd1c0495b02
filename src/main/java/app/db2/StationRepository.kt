/*
 * Wraps a StationDao and SecurePreferences, mostly passing calls straight through. It adds logic
 * of its own in a few places: choosing favourites-only or all stations by a preference, narrowing
 * a station stream to the one matching row, cycling stream quality, and building a keyword search
 * query. Its transactional writes are wrapped as Completables that run ReplaceFavoritesTask or
 * StationListWriter, and they run only when subscribed.
 */
package app.db2

import androidx.room.RoomSQLiteQuery
import app.jalvebex.media.KeywordMatcher
import app.secureprefs.SecurePreferences
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

class StationRepository(val database: StationDao, val settings: SecurePreferences) {

    val dao: StationDao
        get() = database

    val preferences: SecurePreferences
        get() = settings

    fun observeFavorites() = database.observeFavorites()

    /**
     * The preference is read when this method is called, so the returned source does not switch if
     * the flag changes later.
     */
    fun observeStations() =
        if (settings.getBoolean("SHOW_FAVORITES_ONLY", false)) {
            database.getFavorites()
        } else {
            database.getStations()
        }

    fun getStation(key: String) = database.getStation(key)

    /**
     * Keeps only emissions that hold a row with this key and unwraps that row. An emission with no
     * match is dropped, and one with two matching rows makes single() throw.
     */
    fun observeIsFavorite(station: Station) =
        database.observeStation(station.key)
            .map { stations -> stations.filter { it.key == station.key } }
            .filter { IsNotEmptyFunction(it) }
            .map { SingleStationFunction(it) }

    fun searchStations(query: String) = database.searchStations(query)

    fun observeAllStations() = database.observeStations()

    /**
     * Starting after the current quality, this tries the QualityOptions values in order, wrapping
     * round, and takes the first that the station has a URL for. For example, with three options
     * and the current one at index 1, it checks 2, then 0, then 1 itself.
     */
    fun switchStreamQuality(station: Station): Maybe<Station> {
        val currentPriority = QualityOptions.fromTag(station.tag)
        val availablePriorities = QualityOptions.values()
        val currentIndex = availablePriorities.indexOf(currentPriority)

        var newTag = station.tag
        for (i in 1 .. availablePriorities.size) {

            // Wrap list index.
            var index = currentIndex + i
            index = index % availablePriorities.size

            val newPriority = availablePriorities[index]
            if (station.hasUrl(newPriority.key)) {
                newTag = newPriority.key
                break
            }
        }
        // No other quality has a URL, so nothing is written and the Maybe completes empty.
        if (newTag == station.tag) return Maybe.empty()
        // onErrorComplete swallows an error from updateTag, and the station is then re-read, so
        // the caller gets the stored row whether or not the update succeeded.
        return database.updateTag(newTag, station.key).onErrorComplete().andThen(
            database.getStation(station.key)
        )
    }

    fun deleteStation(key: String) = database.deleteStation(key)

    /**
     * A spoken or typed search ("play ... radio"): the words "radio", "радио" and "fm" are
     * dropped, and a station's name must hold every other word. Without such words every station
     * matches.
     */
    @Suppress("UNCHECKED_CAST")
    fun search(query: String): Observable<List<Station>> {
        val words = query.split(' ').filter { word ->
            word.isNotBlank() && !(KeywordMatcher.radioKeyword(word) as Boolean) &&
                !(KeywordMatcher.russianRadioKeyword(word) as Boolean) && !(KeywordMatcher.fmKeyword(word) as Boolean)
        }
        // Each remaining word becomes one nameLikeClause condition, and the conditions are joined
        // with AND.
        val where = if (words.isEmpty()) "" else " WHERE " + words.joinToString(" AND ") { KeywordMatcher.nameLikeClause(it) as String }
        // No arguments are bound: the search words are built into the SQL text itself.
        val roomQuery = RoomSQLiteQuery.acquire("SELECT * FROM stations$where ORDER BY position", 0)
        // The query runs lazily on subscription through StationQueryTask, and its untyped result
        // is cast to a station list.
        return Single.fromCallable(StationQueryTask(database, roomQuery, 2)).map { it as List<Station> }.toObservable()
    }

    fun countStations() = database.countStations()

    fun observeStation(key: String) = database.observeStation(key)

    fun fetchStation(key: String) = getStation(key)

    fun toggleFavorite(key: String) = database.toggleFavorite(key)

    /** Writes the favourites' order: pairs of station key and sort. */
    fun updateSorts(sorts: ArrayList<Pair<String, Int>>): Completable =
        Completable.fromAction(ReplaceFavoritesTask(this, sorts))

    /** Replaces the custom ("+" and "*") stations by [stations] in one transaction. */
    fun replaceCustomList(stations: List<Station>): Completable =
        Completable.fromRunnable(StationListWriter(this, stations, 1))

    /** Replaces the server's stations by [stations] in one transaction; custom ones stay. */
    fun replaceRemoteList(stations: List<Station>): Completable =
        Completable.fromRunnable(StationListWriter(this, stations, 0))
}
