/*
 * Tests station syncing through the app's own StationRepository, which the tests fetch from Koin
 * after pointing the app at a local HTTP server. The first test checks that a sync fills the
 * database from the stub server, and that a forced resync keeps the user's custom station and
 * favourite flag. The second test puts a relay server in front of the stub that can be switched to
 * answer with HTML. It checks that a failed sync leaves the stored keys as they were.
 */
package ru.jalvebex.sync

import app.db2.Station
import app.db2.StationRepository
import com.sun.net.httpserver.HttpServer
import io.reactivex.rxjava3.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import ru.jalvebex.AppTestRunner
import ru.jalvebex.Host
import ru.jalvebex.StubServer
import java.net.InetSocketAddress
import java.net.URL

@RunWith(AppTestRunner::class)
class StationSyncTest {

    /** The app's repository, its setting pointed at [baseUrl] before the app first reads it. */
    private fun repository(baseUrl: String = StubServer.start()): StationRepository {
        System.setProperty("jalvebex.baseUrl", baseUrl)
        return GlobalContext.get().get()
    }

    /**
     * The query runs on the IO scheduler, and the test thread blocks until the single list
     * arrives.
     */
    private fun StationRepository.stations(): List<Station> = observeAllStations().subscribeOn(Schedulers.io()).blockingGet()

    @Test
    fun firstSyncFillsTheDatabaseAndKeepsCustomStationsAndFavourites() {
        val repository = repository()
        // The test expects an unforced sync to fill a database that nothing has synced into yet.
        Host.sync(force = false)
        val names = repository.stations().map { it.name }
        assertTrue(names.toString(), names.size > 1 && "Stub Alpha FM" in names && "Stub Bravo Radio" in names)

        // The custom list gets one station that the server never sends, so the later sync has no
        // server copy of it to restore.
        repository.replaceCustomList(listOf(Station("+mine").apply { name = "Mine"; url = "http://127.0.0.1/x" }))
            .subscribeOn(Schedulers.io()).blockingAwait()
        repository.toggleFavorite("bravo").subscribeOn(Schedulers.io()).blockingAwait()
        // The sync is forced so that it runs again right after the first one.
        Host.sync(force = true)

        val after = repository.stations()
        assertTrue(after.any { it.key == "+mine" && it.name == "Mine" })
        assertTrue(after.single { it.key == "bravo" }.favorite)
        // The total is exactly one more than before: the server's stations plus the custom one,
        // with no duplicate for the favourited station.
        assertEquals(names.size + 1, after.size)
    }

    @Test
    fun anAnswerThatIsNotJsonLeavesTheStoredList() {
        // Passes requests on to the station server until told to answer with something else.
        val stub = StubServer.start()
        // The handler captures this flag and reads it for each request on the server's own thread.
        var broken = false
        // Port 0 lets the system choose a free port, and a backlog of 0 means the system default.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val bytes = if (broken) "<html>not json</html>".toByteArray()
            else URL(stub + exchange.requestURI).readBytes()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        try {
            val repository = repository("http://127.0.0.1:${server.address.port}")
            // This first sync goes through the relay while it still forwards.
            Host.sync(force = true)
            val before = repository.stations().map { it.key }
            assertTrue(before.size > 1)

            broken = true
            Host.sync(force = true)
            // The keys must match in both content and order.
            assertEquals(before, repository.stations().map { it.key })
        } finally {
            // A delay of 0 stops the server without waiting for open exchanges to finish.
            server.stop(0)
        }
    }
}
