package app.station

/**
 * Maps the documents of a station query snapshot to [CacheKey] entries.
 */
object CloudStationMapper : (q4.t_2) -> List<CacheKey> {
    override fun invoke(snapshot: q4.t_2): List<CacheKey> {
        return snapshot.map { item ->
            val doc = item as q4.s_2
            // A missing key, name or path throws and fails the whole snapshot; a missing logo
            // becomes "", and a missing sort becomes Int.MAX_VALUE.
            CacheKey(
                requireNotNull(doc.a(String::class.java, "key") as String?),
                requireNotNull(doc.a(String::class.java, "name") as String?),
                doc.a(String::class.java, "logo") as String? ?: "",
                requireNotNull(doc.a(String::class.java, "path") as String?),
                (doc.a(Number::class.java, "sort") as Number?)?.toLong()?.toInt() ?: Int.MAX_VALUE
            )
        }
    }
}
