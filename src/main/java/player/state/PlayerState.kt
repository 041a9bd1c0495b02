package player.state

import app.db2.Station

/**
 * What plays now: the station, its track info and its cover.
 */
data class PlayerState(val station: Station, val meta: StationContext, val artwork: Artwork) {
    companion object {
        @JvmField
        val EMPTY = PlayerState(Station(""), TrackMetaFormatter.EMPTY_META, Artwork.EMPTY)
    }
}
