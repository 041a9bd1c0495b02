package app.station

import android.graphics.Bitmap
import android.util.JsonReader
import blur.BlurScript
import config.AppSettings
import model.TrackInfo
import nowplaying.NowPlaying
import nowplaying.NowPlayingLoader
import ru.jalvebex.ui.widget.BlurImageView
import app.db2.Station
import sync.StationBatch
import java.io.InterruptedIOException
import java.io.StringReader
import java.util.concurrent.Callable

/**
 * Callable running one of several tasks selected by [taskType].
 */
class StationFetchTask(val taskType: Int, val payload: Any?, val extra: Any?) : Callable<Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun call(): Any? {
        // 0 turns a station batch into a completable, 1 blurs a bitmap, and any other value loads
        // now-playing data for a station.
        when (taskType) {
            0 -> {
                val collection = payload as q4.b_2
                val stationList = extra as List<Any?>
                return toCompletable(collection.b.c(StationBatch(7, stationList, collection)))
            }
            1 -> {
                return BlurImageView.blur(payload as BlurScript, extra as Bitmap)
            }
            else -> {
                val loader = payload as NowPlayingLoader
                val station = extra as Station
                val settings = loader.settings
                val urlBuilder = (((settings as AppSettings).baseUrl.value as a6.n_2).h())
                // The request path is the base URL, then the station key, then
                // jalvebex_current.json.
                urlBuilder.a(station.key)
                urlBuilder.a("jalvebex_current.json")
                val requestBuilder = B.U_2(11)
                val headers = requestBuilder.d as T4.k0_2
                a6.l_2.a("Accept")
                a6.l_2.b("application/json", "Accept")
                headers.a("Accept", "application/json")
                requestBuilder.b = urlBuilder.c()
                val request = requestBuilder.g()
                var response: a6.y_2? = null
                return try {
                    val client = loader.client
                    response = a6.v_2.e(client, request).c()
                    val body = response.g
                    // A failed status or a missing body yields NowPlaying.EMPTY rather than an
                    // error.
                    if (!response.q() || body == null) {
                        NowPlaying.EMPTY
                    } else {
                        val json = body.F()
                        val reader = JsonReader(StringReader(json))
                        val parsed = loader.parser.parse(reader, station.key)
                        val track = parsed.a as TrackInfo
                        val tracks = parsed.b as List<Any?>
                        NowPlaying(track, F5.x_2(tracks))
                    }
                } catch (e: InterruptedIOException) {
                    NowPlaying.EMPTY
                } catch (e: Throwable) {
                    NowPlaying.EMPTY
                } finally {
                    // Closes the body on every path; nothing is closed when no response was
                    // received.
                    response?.g?.close()
                }
            }
        }
    }
}
