package player.state

import app.db2.Station

object TrackMetaFormatter {

    @JvmField
    val EMPTY_META = StationContext()

    /**
     * "artist - title", or the title alone when there is no artist; empty without a title.
     */
    @JvmStatic
    fun formatMeta(meta: StationContext): String = when {
        meta.title.isEmpty() -> ""
        meta.artist.isEmpty() -> meta.title
        else -> "${meta.artist} - ${meta.title}"
    }

    // Binds stream info to the station it plays on.
    @JvmStatic
    fun format(station: Station, meta: StationContext): TrackMeta = meta.copy(key = station.key)
}
