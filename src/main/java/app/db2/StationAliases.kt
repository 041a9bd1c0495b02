package app.db2

// The station DAO and its repository stand under several names in the callers.

/** The Room DAO: app.db2.StationDao. */
typealias DatabaseHolder = StationDao

/** The one station repository. */
typealias StationRepository2 = StationRepository
typealias StationRepositoryImpl = StationRepository

/** The DAO's query callable. */
typealias StationQueryCallable = StationQueryTask

/** Station.urlForTag(quality): the station's URL for that quality, null when unset. */
fun Station.urlForTag(tag: QualityOptions): String? = StationDaoUtils.urlForTag(this, tag)
