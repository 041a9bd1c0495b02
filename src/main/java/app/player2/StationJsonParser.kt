/*
 * Reads one track object from the server's JSON with Android's streaming JsonReader and builds a
 * StationContext, plus the same-shaped objects under prev_tracks. Unknown keys are skipped. Text
 * fields become empty when they are missing, null, or neither a string nor a number. Only
 * non-empty link fields are collected, each as a UrlEntry named after its key. The cover prefers
 * cover_webp over cover, and a relative path is turned into an absolute URL on the site.
 */
package app.player2

import android.util.JsonReader
import jalvebex.ui.AppEnvironment
import okhttp3.HttpUrl
import android.text.TextUtils
import player.state.StationContext
import player.state.UrlEntry

class StationJsonParser(private val env: AppEnvironment) {

    /**
     * Keeps only the current track, so each previous track parsed through here loses its own
     * prev_tracks.
     */
    fun parseStationMeta(reader: JsonReader, stationKey: String): StationContext {
        return parseStationResult(reader, stationKey).first
    }

    /**
     * The reader must sit at the start of an object and is left just past its end; JsonReader
     * errors propagate to the caller.
     */
    fun parseStationResult(reader: JsonReader, stationKey: String): Pair<StationContext, List<StationContext>> {
        val urls = ArrayList<UrlEntry>()
        reader.beginObject()
        // Stays null when uniqueid is absent; a null or non-numeric uniqueid makes nextLong throw
        // and aborts the parse.
        var trackId: Long? = null
        var cover = ""
        var coverWebp = ""
        var title = ""
        var artist = ""
        var prevTracks = emptyList<StationContext>()

        while (reader.hasNext()) {
            val name = reader.nextName()
            when (name) {
                "artist" -> artist = StationUtils.readNullableString(reader)
                "prev_tracks" -> {
                    val tracks = ArrayList<StationContext>()
                    prevTracks = tracks
                    reader.beginArray()
                    while (reader.hasNext()) {
                        tracks.add(parseStationMeta(reader, stationKey))
                    }
                    reader.endArray()
                }
                "uniqueid" -> trackId = reader.nextLong()
                "cover" -> cover = StationUtils.readNullableString(reader)
                "title" -> title = StationUtils.readNullableString(reader)
                "cover_webp" -> coverWebp = StationUtils.readNullableString(reader)
                "spotify_url", "youtube_url", "yamusic_url", "ytmusic_url", "itunes_url" -> {
                    val urlStr = StationUtils.readNullableString(reader)
                    val entry = if (!TextUtils.isEmpty(urlStr)) {
                        UrlEntry(name, urlStr)
                    } else {
                        null
                    }
                    if (entry != null) {
                        urls.add(entry)
                    }
                }
                else -> reader.skipValue()
            }
        }
        reader.endObject()

        var resolvedCover = coverWebp
        if (resolvedCover.isEmpty()) {
            resolvedCover = cover
        }

        // A cover without a scheme is a path relative to the station's folder on the site
        if (resolvedCover.isNotEmpty() && resolvedCover.indexOf(':', 0) < 0) {
            val siteUrl = env.siteUrl
            val builder = siteUrl.newBuilder()
            builder.addPathSegment("stations")
            builder.addPathSegment(stationKey)
            builder.addPathSegments(resolvedCover)
            resolvedCover = builder.toString()
        }

        val stationContext = StationContext(trackId, title, artist, resolvedCover, stationKey, urls)
        return Pair(stationContext, prevTracks)
    }
}
