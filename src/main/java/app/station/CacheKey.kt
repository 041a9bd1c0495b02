package app.station

/**
 * Plain holder with no equals or hashCode, so two keys with the same fields are still different
 * objects when compared.
 */
class CacheKey(
    @JvmField val key: String,
    @JvmField val projectId: String?,
    @JvmField val locale: String?,
    @JvmField val platform: String?,
    @JvmField val version: Int
)
