package ru.jalvebex.sheet

import app.db2.Station
import app.info.CurrentInfo
import app.player2.StationJsonParser
import app.station.StationFetchTask
import com.sun.net.httpserver.HttpServer
import info.InfoSettings
import jalvebex.ui.AppEnvironment
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RuntimeEnvironment
import player.state.StationContext
import player.state.UrlEntry
import ru.jalvebex.AppTestRunner
import java.net.InetSocketAddress

/** The rules by which the sheet reads a station's jalvebex_current.json (StationFetchTask, StationJsonParser). */
@RunWith(AppTestRunner::class)
class TrackInfoParsingTest {
    // Answers /<key>/jalvebex_current.json with the body given for that key, and 404 for others.
    private val bodies = mutableMapOf<String, String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = bodies[exchange.requestURI.path.split("/")[1]]?.toByteArray()
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            exchange.responseBody.use { out -> body?.let(out::write) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"
    private val loader = run {
        System.setProperty("jalvebex.baseUrl", base)
        val environment = AppEnvironment(RuntimeEnvironment.getApplication(), GlobalContext.get().get())
        InfoSettings(environment, OkHttpClient(), StationJsonParser(environment))
    }

    @After
    fun stopServer() = server.stop(0)

    private fun fetch(key: String, body: String?): CurrentInfo {
        body?.let { bodies[key] = it }
        return StationFetchTask(2, loader, Station().apply { this.key = key }).call() as CurrentInfo
    }

    @Test
    fun missingOrNullFieldsReadAsEmptyAndUnknownFieldsAreSkipped() {
        assertEquals(CurrentInfo(StationContext(key = "a"), emptyList()), fetch("a", "{}"))
        val info = fetch("b", """{"uniqueid": 7, "artist": null, "extra": {"x": [1, {"y": 2}]}, "prev_tracks": [{"title": "Old"}]}""")
        assertEquals(StationContext(id = 7, key = "b"), info.meta)
        assertEquals(listOf(StationContext(title = "Old", key = "b")), info.metaList)
    }

    @Test
    fun coversResolveAgainstTheSiteAndEmptyLinksAreDropped() {
        val relative = fetch("c", """{"title": "T", "cover": "img/a.png", "cover_webp": "", "spotify_url": "", "itunes_url": "https://m.example/1"}""").meta
        assertEquals("$base/stations/c/img/a.png", relative.coverUrl)
        assertEquals(listOf(UrlEntry("itunes_url", "https://m.example/1")), relative.links)
        assertEquals("https://c.example/x.webp", fetch("d", """{"cover": "a.png", "cover_webp": "https://c.example/x.webp"}""").meta.coverUrl)
    }

    @Test
    fun badJsonOrAFailedAnswerGivesTheEmptyInfo() {
        assertEquals(CurrentInfo.DEFAULT, fetch("e", "<html>not json</html>"))
        assertEquals(CurrentInfo.DEFAULT, fetch("f", """{"uniqueid": "abc"}"""))
        assertEquals(CurrentInfo.DEFAULT, fetch("g", """{"title": "cut off"""))
        assertEquals(CurrentInfo.DEFAULT, fetch("missing", null))
    }
}
