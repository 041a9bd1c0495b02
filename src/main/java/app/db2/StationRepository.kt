package app.db2

import app.secureprefs.SecurePreferences
import io.reactivex.Maybe

class StationRepository(val database: DatabaseHolder, val settings: SecurePreferences) {

    fun observeFavorites() = database.observeFavorites()

    fun observeStations() =
        if (settings.getBoolean("SHOW_FAVORITES_ONLY", false)) {
            database.getFavorites()
        } else {
            database.getStations()
        }

    fun getStation(key: String) = database.getStation(key)

    fun observeIsFavorite(station: Station) =
        database.observeStation(station.key)
            .map { stations -> stations.filter { it.key == station.key } }
            .filter { IsNotEmptyFunction(it) }
            .map { SingleStationFunction(it) }

    fun searchStations(query: String) = database.searchStations(query)

    fun observeAllStations() = database.observeStations()

    fun switchStreamQuality(station: Station): Maybe<Station> {
        val currentPriority = QualityOptions.fromTag(station.tag)
        val availablePriorities = QualityOptions.values()
        val currentIndex = availablePriorities.indexOf(currentPriority)

        var newTag = station.tag
        // Starts one step past the current option and checks it last. With 3 options and current
        // index 2, indices 0, 1, 2 are tried.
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
        // No other option has a URL, so nothing is written.
        if (newTag == station.tag) return Maybe.empty()
        // A failed update is swallowed, and the station is still reloaded.
        return database.updateTag(newTag, station.key).onErrorComplete().andThen(
            database.getStation(station.key)
        )
    }

    fun deleteStation(key: String) = database.deleteStation(key)
}
