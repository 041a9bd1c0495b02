package app.station

/**
 * A station as the cloud store keeps it.
 * Plain holder with no equals or hashCode, so two keys with the same fields are still different
 * objects when compared.
 */
class CacheKey(
    @JvmField val key: String,
    @JvmField val name: String?,
    @JvmField val logo: String?,
    @JvmField val path: String?,
    @JvmField val sort: Int
)
