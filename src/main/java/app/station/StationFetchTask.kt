package app.station

import android.graphics.Bitmap
import android.util.JsonReader
import blur.BlurScript
import app.info.CurrentInfo
import info.InfoSettings as NowPlayingLoader
import okhttp3.Request
import okhttp3.Response
import ru.jalvebex.ui.widget.BlurImageView
import app.db2.Station
import java.io.InterruptedIOException
import java.io.StringReader
import java.util.concurrent.Callable

/**
 * Callable running one of several tasks selected by [taskType].
 */
class StationFetchTask(val taskType: Int, val payload: Any?, val extra: Any?) : Callable<Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun call(): Any? {
        // 1 blurs a bitmap, and any other value loads now-playing data for a station.
        when (taskType) {
            1 -> {
                return BlurImageView.blur(payload as BlurScript, extra as Bitmap)
            }
            else -> {
                val loader = payload as NowPlayingLoader
                val station = extra as Station
                val settings = loader.settings
                val urlBuilder = settings.apiUrl.newBuilder()
                // The request path is the base URL, then the station key, then
                // jalvebex_current.json.
                urlBuilder.addPathSegment(station.key)
                urlBuilder.addPathSegment("jalvebex_current.json")
                val requestBuilder = Request.Builder()
                requestBuilder.addHeader("Accept", "application/json")
                requestBuilder.url(urlBuilder.build())
                val request = requestBuilder.build()
                var response: Response? = null
                return try {
                    val client = loader.client
                    response = client.newCall(request).execute()
                    val body = response.body
                    // A failed status or a missing body yields CurrentInfo.DEFAULT rather than an
                    // error.
                    if (!response.isSuccessful || body == null) {
                        CurrentInfo.DEFAULT
                    } else {
                        val json = body.string()
                        val reader = JsonReader(StringReader(json))
                        val parsed = loader.parser.parseStationResult(reader, station.key)
                        val track = parsed.first
                        val tracks = parsed.second
                        // The server lists the earlier tracks oldest first; the history shows the
                        // newest first.
                        CurrentInfo(track, tracks.reversed())
                    }
                } catch (e: InterruptedIOException) {
                    CurrentInfo.DEFAULT
                } catch (e: Throwable) {
                    CurrentInfo.DEFAULT
                } finally {
                    // Closes the body on every path; nothing is closed when no response was
                    // received.
                    response?.body?.close()
                }
            }
        }
    }
}
