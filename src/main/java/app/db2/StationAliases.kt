package app.db2

// The station repository stands under a second name in some callers.

/** The one station repository. */
typealias StationRepository2 = StationRepository

/** Station.urlForTag(quality): the station's URL for that quality, null when unset. */
fun Station.urlForTag(tag: QualityOptions): String? = StationDaoUtils.urlForTag(this, tag)
