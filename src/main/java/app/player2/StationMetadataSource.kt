/*
 * Fetches the now-playing track of a station over HTTP and picks the strings shown for it.
 * fetchMeta blocks on OkHttp's execute for up to two requests. The first is a small id check
 * against the current meta; unless the ids match, the second fetches the full track JSON and hands
 * it to StationJsonParser. Parse failures are logged and give EMPTY_META, while interruptions and
 * timeouts give it silently. Other errors propagate after the response body is closed. title,
 * subtitle and artwork then choose between the artist, the track title, the station name and fixed
 * strings.
 */
package app.player2

import android.content.Context
import android.util.JsonReader
import app.db2.Station
import app.jalvebex.media.MetadataFormatter
import jalvebex.ui.AppEnvironment
import okhttp3.OkHttpClient as HttpClient
import okhttp3.Response
import app.playback.PlaybackState
import okhttp3.Request.Builder as RequestBuilder
import errors.ErrorHandler
import org.json.JSONException
import org.json.JSONObject
import player.state.StationContext
import player.state.TrackMetaFormatter
import java.io.InterruptedIOException
import java.io.StringReader
import ru.jalvebex.R

class StationMetadataSource(
    val context: Context,
    private val env: AppEnvironment,
    private val client: HttpClient,
    private val errorHandler: ErrorHandler,
    private val parser: StationJsonParser
) : MetadataFormatter() {

    override fun artwork(station: Station, meta: StationContext, state: PlaybackState): String? {
        // Non-null only when both artist and title are known and the station has a key; the value
        // returned is the station's name.
        return if (meta.title.isNotEmpty() && meta.artist.isNotEmpty() && station.hasKey()) station.name else null
    }

    override fun fetchMeta(context: Context, station: Station, meta: StationContext): StationContext {
        val metaUrl = station.meta
        // station.meta is only tested for emptiness. Both requests go to env.apiUrl under the
        // station key, for example apiUrl/rock/jalvebex_id.json.
        if (metaUrl.isNullOrEmpty()) return TrackMetaFormatter.EMPTY_META

        var shouldUseCurrentMeta = false

        // When the server still reports the current track id, the current meta is kept
        val id = meta.id
        // Only when the current meta carries an id is the small jalvebex_id.json request made; a
        // matching uniqueid keeps the current meta and skips the larger fetch.
        if (id != null) {
            val apiUrl = env.apiUrl
            val urlBuilder = apiUrl.newBuilder()
            urlBuilder.addPathSegment(station.key)
            urlBuilder.addPathSegment("jalvebex_id.json")
            val jalvebexIdUrl = urlBuilder.build()
            val requestBuilder = RequestBuilder()
            requestBuilder.url(jalvebexIdUrl)
            val request = requestBuilder.build()

            var response: Response? = null
            try {
                // Blocks the calling thread until the response arrives.
                response = client.newCall(request).execute()
                val body = response.body
                if (response.isSuccessful && body != null) {
                    val jsonString = body.string()
                    if (jsonString.isNotEmpty()) {
                        val jsonObject = try {
                            JSONObject(jsonString)
                        } catch (e: JSONException) {
                            errorHandler.log(PlaybackException(jsonString, e))
                            null
                        }

                        if (jsonObject != null) {
                            // optString gives an empty string for a missing field, which
                            // toLongOrNull turns into null. So only a uniqueid such as "42"
                            // matching a current id of 42 keeps the current meta.
                            val uniqueId = jsonObject.optString("uniqueid").toLongOrNull()
                            if (uniqueId == id) {
                                shouldUseCurrentMeta = true
                            }
                        }
                    }
                    body.close()
                } else {
                    body?.close()
                }
            } catch (e: InterruptedIOException) {
                // A timeout or interrupted read here is not fatal: the full fetch below still
                // runs.
                response?.body?.close()
            } catch (th: Throwable) {
                // Any other failure, including other I/O errors, leaves fetchMeta once the body is
                // closed.
                response?.body?.close()
                throw th
            }
        }

        if (shouldUseCurrentMeta) {
            return meta
        }

        val apiUrl = env.apiUrl
        val urlBuilder = apiUrl.newBuilder()
        urlBuilder.addPathSegment(station.key)
        urlBuilder.addPathSegment("jalvebex_small.json")
        val jalvebexSmallUrl = urlBuilder.build()
        val requestBuilder = RequestBuilder()
        requestBuilder.url(jalvebexSmallUrl)
        val request = requestBuilder.build()

        var response: Response? = null
        return try {
            // Same blocking call; each path below that got a response closes its body before
            // returning or rethrowing.
            response = client.newCall(request).execute()
            val body = response.body
            if (response.isSuccessful && body != null) {
                val jsonString = body.string()
                val jsonReader = JsonReader(StringReader(jsonString))
                // Only the current track is kept; prev_tracks is parsed but dropped.
                // The reader reports bad JSON or another shape with its own errors, not JSONException.
                val parsedMeta = try {
                    parser.parseStationMeta(jsonReader, station.key)
                } catch (e: Exception) {
                    errorHandler.log(PlaybackException(jsonString, e))
                    TrackMetaFormatter.EMPTY_META
                }
                body.close()
                parsedMeta
            } else {
                response?.body?.close()
                TrackMetaFormatter.EMPTY_META
            }
        } catch (e: JSONException) {
            errorHandler.log(e)
            response?.body?.close()
            TrackMetaFormatter.EMPTY_META
        } catch (e: InterruptedIOException) {
            // An interrupted or timed-out fetch yields empty meta without logging.
            response?.body?.close()
            TrackMetaFormatter.EMPTY_META
        } catch (th: Throwable) {
            response?.body?.close()
            throw th
        }
    }

    /**
     * With artist and title known, the title line is the artist. With only a track title and a
     * keyed station, it is the station name. While connecting, it is the connecting text;
     * otherwise it is null.
     */
    override fun title(station: Station, meta: StationContext, state: PlaybackState): String? {
        val artist = meta.artist
        val title = meta.title
        return when {
            title.isNotEmpty() && artist.isNotEmpty() -> artist
            title.isNotEmpty() && station.hasKey() -> station.name
            state == PlaybackState.CONNECTING -> context.getString(R.string.connecting)
            else -> null
        }
    }

    /**
     * Prefers the track title, then the station name for a keyed station, then the unknown text;
     * with the title "Song" the subtitle is "Song" whatever the station.
     */
    override fun subtitle(station: Station, meta: StationContext, state: PlaybackState): String? {
        val title = meta.title
        return when {
            title.isNotEmpty() -> title
            station.hasKey() -> station.name
            else -> context.getString(R.string.unknown)
        }
    }
}
