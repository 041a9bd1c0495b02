package app.jalvebex.media

import android.content.Context
import app.db2.Station
import app.playback.PlaybackState
import player.state.StationContext

/**
 * The now-playing texts of the media session and the notification, and the server's data of the
 * playing track.
 */
abstract class MetadataFormatter {

    abstract fun artwork(station: Station, meta: StationContext, state: PlaybackState): String?

    /** Runs off the main thread: it may ask the station server. */
    abstract fun fetchMeta(context: Context, station: Station, meta: StationContext): StationContext

    abstract fun title(station: Station, meta: StationContext, state: PlaybackState): String?

    abstract fun subtitle(station: Station, meta: StationContext, state: PlaybackState): String?
}
