package ru.jalvebex.sync

import android.content.Intent
import app.db2.Station
import app.db2.StationRepository
import com.sun.net.httpserver.HttpServer
import io.reactivex.rxjava3.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.jalvebex.Host
import ru.jalvebex.StubServer
import ru.jalvebex.core.sync.SyncService
import java.net.InetSocketAddress
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class StationSyncTest {

    @After
    fun stopApp() {
        System.clearProperty("jalvebex.baseUrl")
    }

    /** Starts the app against [baseUrl], as the app's start would, and returns its repository. */
    private fun startApp(baseUrl: String): StationRepository {
        System.setProperty("jalvebex.baseUrl", baseUrl)
        Host.installProviders(RuntimeEnvironment.getApplication())
        return GlobalContext.get().get()
    }

    /** One queued sync, run as the job scheduler runs it: on a worker thread. */
    private fun sync(force: Boolean) {
        val service = Robolectric.setupService(SyncService::class.java)
        val worker = Thread { service.onHandleWork(Intent().putExtra("force", force)) }
        worker.start()
        worker.join(30_000)
    }

    private fun StationRepository.stations(): List<Station> = observeAllStations().subscribeOn(Schedulers.io()).blockingGet()

    @Test
    fun firstSyncFillsTheDatabaseAndKeepsCustomStationsAndFavourites() {
        val repository = startApp(StubServer.start())
        sync(force = false)
        val names = repository.stations().map { it.name }
        assertTrue(names.toString(), names.size > 1 && "Stub Alpha FM" in names && "Stub Bravo Radio" in names)

        repository.replaceCustomList(listOf(Station("+mine").apply { name = "Mine"; url = "http://127.0.0.1/x" }))
            .subscribeOn(Schedulers.io()).blockingAwait()
        repository.toggleFavorite("bravo").subscribeOn(Schedulers.io()).blockingAwait()
        sync(force = true)

        val after = repository.stations()
        assertTrue(after.any { it.key == "+mine" && it.name == "Mine" })
        assertTrue(after.single { it.key == "bravo" }.favorite)
        assertEquals(names.size + 1, after.size)
    }

    @Test
    fun anAnswerThatIsNotJsonLeavesTheStoredList() {
        // Passes requests on to the station server until told to answer with something else.
        val stub = StubServer.start()
        var broken = false
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val bytes = if (broken) "<html>not json</html>".toByteArray()
            else URL(stub + exchange.requestURI).readBytes()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        try {
            val repository = startApp("http://127.0.0.1:${server.address.port}")
            sync(force = true)
            val before = repository.stations().map { it.key }
            assertTrue(before.size > 1)

            broken = true
            sync(force = true)
            assertEquals(before, repository.stations().map { it.key })
        } finally {
            server.stop(0)
        }
    }
}
