package app.db2

/**
 * Stream qualities in the order of StationDaoUtils.urlForTag: extra-low, low, the default URL and
 * high. [key] is the value kept in Station.tag and in PREFERRED_BITRATE, the one Station.hasUrl
 * takes; the default URL has none.
 */
enum class QualityOptions(val key: String?) {
    LOW("extraLow"),
    MEDIUM("low"),
    HIGH(null),
    LOSSLESS("high");

    val id: String?
        get() = key

    /** The next quality, wrapping from the last to the first. */
    fun next(): QualityOptions = entries[(ordinal + 1) % entries.size]

    companion object {
        /** The quality of a station without a tag: its default URL. */
        @JvmField
        val defaults = HIGH

        /** An unknown or empty tag gives the default quality. */
        @JvmStatic
        fun fromTag(tag: String?): QualityOptions = entries.firstOrNull { it.key == tag } ?: defaults

        @JvmStatic
        fun fromId(id: String?): QualityOptions = fromTag(id)

        @JvmStatic
        fun getPriorityByName(name: String?): QualityOptions = fromTag(name)
    }
}
