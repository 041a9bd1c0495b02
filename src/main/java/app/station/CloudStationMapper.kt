package app.station

import app.db2.Station
import com.google.firebase.firestore.QueryDocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot

/**
 * Maps the documents of a station query snapshot to [CacheKey] entries.
 */
object CloudStationMapper : (QuerySnapshot) -> List<CacheKey> {
    override fun invoke(snapshot: QuerySnapshot): List<CacheKey> {
        return snapshot.map { item ->
            val doc = item as QueryDocumentSnapshot
            // A missing key, name or path throws and fails the whole snapshot; a missing logo
            // becomes "", and a missing sort becomes Int.MAX_VALUE.
            CacheKey(
                requireNotNull(doc.get("key", String::class.java) as String?),
                requireNotNull(doc.get("name", String::class.java) as String?),
                doc.get("logo", String::class.java) as String? ?: "",
                requireNotNull(doc.get("path", String::class.java) as String?),
                (doc.get("sort", Number::class.java) as Number?)?.toLong()?.toInt() ?: Int.MAX_VALUE
            )
        }
    }

    /** The document a station is stored as: the fields invoke() reads back. */
    fun toDocument(station: CacheKey): Map<String, Any?> = mapOf(
        "key" to station.key,
        "name" to station.name,
        "logo" to station.logo,
        "path" to station.path,
        "sort" to station.sort
    )

    /** The phone's custom stations as the cloud store keeps them (the stream URL is the path). */
    fun toCloudStationList(stations: List<Station>): List<CacheKey> =
        stations.map { CacheKey(it.key, it.name ?: it.url, it.logo ?: "", it.url, it.sort) }

    /** Cloud stations as custom stations of the list (favourites, as added on the phone). */
    fun toLocalStationList(stations: List<CacheKey>): List<Station> =
        stations.map {
            Station(it.key).apply {
                name = it.name
                logo = it.logo
                url = it.path
                favorite = true
                sort = it.sort
            }
        }
}
