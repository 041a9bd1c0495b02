/*
 * Checks how a station's track data are read, using an in-process HttpServer whose answers are set
 * per path in bodies. fetch() drives StationFetchTask through InfoSettings for
 * jalvebex_current.json. The last test drives StationMetadataSource.fetchMeta, which asks for
 * jalvebex_id.json before jalvebex_small.json. JUnit builds a new instance for each test, so each
 * test gets its own server, and stopServer closes it afterwards.
 */
package ru.jalvebex.sheet

import app.db2.Station
import app.info.CurrentInfo
import app.player2.StationJsonParser
import app.player2.StationMetadataSource
import app.station.StationFetchTask
import com.sun.net.httpserver.HttpServer
import errors.ErrorHandler
import info.InfoSettings
import jalvebex.ui.AppEnvironment
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RuntimeEnvironment
import player.state.StationContext
import player.state.TrackMetaFormatter
import player.state.UrlEntry
import ru.jalvebex.AppTestRunner
import java.net.InetSocketAddress

/** The rules by which the sheet and the player read a station's track data (StationFetchTask, StationMetadataSource, StationJsonParser). */
@RunWith(AppTestRunner::class)
class TrackInfoParsingTest {
    // Answers /<key>/<file> with the body given for that path, and 404 for others; records the paths asked.
    private val bodies = mutableMapOf<String, String>()
    /**
     * Paths are recorded without the leading slash, e.g. "k/jalvebex_id.json", so they compare
     * directly with the keys of bodies.
     */
    private val asked = mutableListOf<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            asked += exchange.requestURI.path.removePrefix("/")
            val body = bodies[exchange.requestURI.path.removePrefix("/")]?.toByteArray()
            // A known path answers 200 with its body's byte length; an unknown one answers 404
            // with length -1, meaning no body.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            // The response stream is closed in both cases, which ends the exchange.
            exchange.responseBody.use { out -> body?.let(out::write) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"
    /**
     * The property is set before AppEnvironment is built, so covers resolve against this server's
     * address, as the cover checks below expect.
     */
    private val environment = run {
        System.setProperty("jalvebex.baseUrl", base)
        AppEnvironment(RuntimeEnvironment.getApplication(), GlobalContext.get().get())
    }
    private val loader = InfoSettings(environment, OkHttpClient(), StationJsonParser(environment))

    @After
    fun stopServer() = server.stop(0)

    private fun fetch(key: String, body: String?): CurrentInfo {
        // A null body leaves bodies untouched, so that path answers 404 unless a body was stored
        // for it earlier.
        body?.let { bodies["$key/jalvebex_current.json"] = it }
        // Each call uses a fresh Station with only its key set; the cast assumes call() returns a
        // CurrentInfo.
        return StationFetchTask(2, loader, Station().apply { this.key = key }).call() as CurrentInfo
    }

    @Test
    fun missingOrNullFieldsReadAsEmptyAndUnknownFieldsAreSkipped() {
        // An empty object gives a StationContext holding only the key, with no previous tracks.
        assertEquals(CurrentInfo(StationContext(key = "a"), emptyList()), fetch("a", "{}"))
        // The numeric uniqueid becomes the id, the null artist reads as empty, the nested unknown
        // field is skipped, and prev_tracks become the metaList, each entry tagged with the
        // station's key.
        val info = fetch("b", """{"uniqueid": 7, "artist": null, "extra": {"x": [1, {"y": 2}]}, "prev_tracks": [{"title": "Old"}]}""")
        assertEquals(StationContext(id = 7, key = "b"), info.meta)
        assertEquals(listOf(StationContext(title = "Old", key = "b")), info.metaList)
    }

    @Test
    fun coversResolveAgainstTheSiteAndEmptyLinksAreDropped() {
        val relative = fetch("c", """{"title": "T", "cover": "img/a.png", "cover_webp": "", "spotify_url": "", "itunes_url": "https://m.example/1"}""").meta
        // A relative cover resolves under the base URL's stations/<key>/ path, e.g. img/a.png for
        // c; the empty webp cover and the empty spotify link are dropped, leaving only the itunes
        // link.
        assertEquals("$base/stations/c/img/a.png", relative.coverUrl)
        assertEquals(listOf(UrlEntry("itunes_url", "https://m.example/1")), relative.links)
        // A non-empty cover_webp is taken over cover.
        assertEquals("https://c.example/x.webp", fetch("d", """{"cover": "a.png", "cover_webp": "https://c.example/x.webp"}""").meta.coverUrl)
    }

    @Test
    fun badJsonOrAFailedAnswerGivesTheEmptyInfo() {
        // HTML, a non-numeric uniqueid, cut-off JSON and a 404 each give CurrentInfo.DEFAULT
        // rather than an exception.
        assertEquals(CurrentInfo.DEFAULT, fetch("e", "<html>not json</html>"))
        assertEquals(CurrentInfo.DEFAULT, fetch("f", """{"uniqueid": "abc"}"""))
        assertEquals(CurrentInfo.DEFAULT, fetch("g", """{"title": "cut off"""))
        assertEquals(CurrentInfo.DEFAULT, fetch("missing", null))
    }

    /** The player's fetch of the playing track (StationMetadataSource): jalvebex_id.json, then jalvebex_small.json. */
    @Test
    fun theTracksFetchKeepsATrackTheServerStillPlaysAndGivesNoTrackWithoutAnAnswer() {
        val source = StationMetadataSource(RuntimeEnvironment.getApplication(), environment, OkHttpClient(), ErrorHandler(), StationJsonParser(environment))
        val station = Station("k").apply { meta = "$base/k/jalvebex_small.json" }
        // runCatching turns any exception from fetchMeta into null.
        fun fetch(shown: StationContext) = runCatching { source.fetchMeta(RuntimeEnvironment.getApplication(), station, shown) }.getOrNull()
        val shown = StationContext(id = 5, title = "Shown", key = "k")
        bodies["k/jalvebex_small.json"] = """{"uniqueid": "6", "title": "Next", "cover": "n.png"}"""

        bodies["k/jalvebex_id.json"] = """{"uniqueid": "5"}"""
        // When the id file names the shown track's id, 5, the same shown object is returned and
        // jalvebex_small.json is not requested.
        assertTrue(fetch(shown) === shown)
        assertEquals(listOf("k/jalvebex_id.json"), asked)
        bodies["k/jalvebex_id.json"] = """{"uniqueid": "6"}"""
        // A new id, 6, makes it fetch jalvebex_small.json and build the track from it, with the
        // cover resolved under stations/k/.
        assertEquals(StationContext(6, "Next", "", "$base/stations/k/n.png", "k"), fetch(shown))
        // A bad id answer, or no id shown, asks for the track itself.
        bodies["k/jalvebex_id.json"] = "<html>"
        assertEquals("Next", fetch(shown)?.title)
        asked.clear()
        // A shown track without an id skips the id file, so only jalvebex_small.json is requested.
        assertEquals("Next", fetch(StationContext(title = "From the stream"))?.title)
        assertEquals(listOf("k/jalvebex_small.json"), asked)

        bodies["k/jalvebex_small.json"] = "<html>not json</html>"
        // Bad JSON, and then a 404, for the track file each give EMPTY_META.
        assertEquals(TrackMetaFormatter.EMPTY_META, fetch(shown))
        bodies.remove("k/jalvebex_small.json")
        assertEquals(TrackMetaFormatter.EMPTY_META, fetch(shown))
        asked.clear()
        // A station whose meta is not set gives EMPTY_META without requesting anything.
        assertEquals(TrackMetaFormatter.EMPTY_META, source.fetchMeta(RuntimeEnvironment.getApplication(), Station("k"), shown))
        assertEquals(emptyList<String>(), asked)
    }
}
