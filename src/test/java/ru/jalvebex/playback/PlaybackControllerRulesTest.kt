/*
 * Checks rules of the PlaybackController taken from Koin: which stream quality is asked for first,
 * wrap-around of next and previous, and pausing on loss of audio focus. The controller and
 * repository are fetched in @Before, so each test works on the instances the running app resolves.
 * Stations are put in place either with replaceRemoteList or with a forced Host.sync before play
 * is called.
 */
package ru.jalvebex.playback

import android.content.Context
import android.media.AudioManager
import app.db2.Station
import app.db2.StationRepository
import app.playback.PlaybackController
import app.playback.PlaybackState
import app.secureprefs.SecurePreferences
import com.sun.net.httpserver.HttpServer
import io.reactivex.rxjava3.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.jalvebex.AppTestRunner
import ru.jalvebex.Host
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(AppTestRunner::class)
class PlaybackControllerRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: PlaybackController
    private lateinit var repository: StationRepository

    @Before
    fun startApp() {
        controller = GlobalContext.get().get()
        repository = GlobalContext.get().get()
    }

    @Test
    fun aMissingQualityFallsBackToALowerOneFirstThenToAHigherOne() {
        // A thread-safe list, because the server's handler adds to it on its own thread while the
        // test reads it.
        val asked = CopyOnWriteArrayList<String>()
        // Port 0 lets the system pick a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            asked.add(exchange.requestURI.path)
            // Every path answers 404 with no body (length -1), so nothing plays and each request
            // only records which URL the controller chose.
            exchange.sendResponseHeaders(404, -1)
            exchange.close()
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            // Only url and urlLow are set, so each preferred bitrate has to land on one of these
            // two.
            val twoUrls = Station("two").apply { name = "Two"; url = "$base/two/url"; urlLow = "$base/two/low" }
            repository.replaceRemoteList(listOf(twoUrls)).subscribeOn(Schedulers.io()).blockingAwait()
            val preferences: SecurePreferences = GlobalContext.get().get()

            // The extraLow preference must be served by the lower URL, /two/low.
            preferences.putString("PREFERRED_BITRATE", "extraLow")
            controller.play(twoUrls)
            assertTrue(Host.waitFor { "/two/low" in asked })

            // The high preference must reach /two/url; asked.distinct() then shows that only these
            // two paths were ever requested, in this order.
            preferences.putString("PREFERRED_BITRATE", "high")
            controller.play(twoUrls)
            assertTrue(Host.waitFor { "/two/url" in asked })
            assertEquals(listOf("/two/low", "/two/url"), asked.distinct())
        } finally {
            // stop(0) closes the server at once, without waiting for open exchanges.
            server.stop(0)
        }
    }

    @Test
    fun nextAndPreviousWrapAroundTheList() {
        Host.sync(force = true)
        val stations = repository.observeAllStations().subscribeOn(Schedulers.io()).blockingGet()
        // Starting from the last station, next must wrap to the first and previous must wrap back
        // to the last, compared by key.
        controller.play(stations.last())
        controller.skipToNext()
        assertTrue(Host.waitFor { controller.currentStation.value?.key == stations.first().key })
        controller.skipToPrevious()
        assertTrue(Host.waitFor { controller.currentStation.value?.key == stations.last().key })
    }

    @Test
    fun losingAudioFocusPauses() {
        Host.sync(force = true)
        val station = repository.getStation("alpha").subscribeOn(Schedulers.io()).blockingGet()!!
        assertTrue(Host.startsPlaying(controller, "alpha") { controller.play(station) })
        // test() subscribes a TestObserver now, so it records the player's states from this point
        // on.
        val playerStates = controller.player!!.playbackStateChanges().test()
        val audioManager = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Calls the listener of the app's last focus request as the system does on a permanent
        // loss; this throws if no focus request was made.
        shadowOf(audioManager).lastAudioFocusRequest.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        assertTrue(Host.waitFor { controller.playbackState == PlaybackState.PAUSED })
        // The stopped player's own state stream ends paused too.
        assertEquals(PlaybackState.PAUSED, playerStates.values().last())
    }
}
