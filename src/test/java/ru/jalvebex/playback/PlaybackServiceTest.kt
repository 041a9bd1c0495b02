/*
 * Builds a PlaybackService with Robolectric and drives it the way the system does. Commands come
 * through onStartCommand intents with custom actions or media-button key events, through
 * broadcasts for noisy audio and stop, and through onLoadChildren for car head units browsing.
 * @Before forces a Host.sync so stations can be read from the repository by key. Each test checks
 * the PlaybackController's state rather than the service's own fields, and the startId argument
 * rises with each command.
 */
package ru.jalvebex.playback

import android.content.Intent
import android.media.AudioManager
import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.view.KeyEvent
import androidx.media.ResultProbe
import app.db2.StationRepository
import app.playback.PlaybackController
import app.playback.PlaybackState
import io.reactivex.rxjava3.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.jalvebex.AppTestRunner
import ru.jalvebex.Host
import ru.jalvebex.core.service.PlaybackService

@RunWith(AppTestRunner::class)
class PlaybackServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: PlaybackController
    private lateinit var repository: StationRepository

    @Before
    fun startAppWithSyncedStations() {
        Host.sync(force = true)
        controller = GlobalContext.get().get()
        repository = GlobalContext.get().get()
    }

    /**
     * Reads one station by blocking on the io scheduler; !! makes a missing key fail the test at
     * once.
     */
    private fun station(key: String) = repository.getStation(key).subscribeOn(Schedulers.io()).blockingGet()!!

    @Test
    fun playsAStationWithItsTrackInTheNotificationAndAnswersItsCommands() {
        // Only create() is run, so commands reach the service by calling onStartCommand directly.
        val service = Robolectric.buildService(PlaybackService::class.java).create().get()
        assertTrue(Host.startsPlaying(controller, "alpha") { controller.play(station("alpha")) })
        // The notification is checked only after the track's artist has loaded, so it carries
        // track texts rather than empty ones.
        assertTrue(Host.waitFor { controller.loadingState.value!!.artist.isNotEmpty() })
        // ACTION_START_FOREGROUND makes the service post its foreground notification, which is
        // read through the shadow's lastForegroundNotification.
        service.onStartCommand(Intent(app, PlaybackService::class.java).setAction("ru.jalvebex.core.ACTION_START_FOREGROUND"), 0, 1)
        Host.waitFor { shadowOf(service).lastForegroundNotification != null }
        // The formatter's texts: the artist, the title, and the station's name beside them.
        val extras = shadowOf(service).lastForegroundNotification!!.extras
        assertEquals(listOf("Null Island Orchestra", "Loopback Blues", "Stub Alpha FM"),
            listOf("android.title", "android.text", "android.subText").map { extras.getCharSequence(it).toString() })

        // A media-button intent carrying a KEYCODE_MEDIA_PAUSE key-down event must pause playback.
        service.onStartCommand(Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE)), 0, 2)
        assertTrue(Host.waitFor { controller.playbackState == PlaybackState.PAUSED })
        // TOGGLE while paused must start alpha again.
        assertTrue(Host.startsPlaying(controller, "alpha") {
            service.onStartCommand(Intent(app, PlaybackService::class.java).setAction("ru.jalvebex.core.TOGGLE"), 0, 3)
        })
        // The becoming-noisy broadcast, sent for example when headphones are unplugged, must pause
        // playback.
        app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        assertTrue(Host.waitFor { controller.playbackState == PlaybackState.PAUSED })
        // SKIP_TO_NEXT while alpha plays must start bravo.
        assertTrue(Host.startsPlaying(controller, "bravo") {
            service.onStartCommand(Intent(app, PlaybackService::class.java).setAction("ru.jalvebex.core.SKIP_TO_NEXT"), 0, 4)
        })
        // setPackage makes the STOP broadcast explicit to this app; afterwards any inactive state
        // passes.
        app.sendBroadcast(Intent("ru.jalvebex.core.STOP").setPackage(app.packageName))
        assertTrue(Host.waitFor { !controller.playbackState.isActive() })
    }

    @Test
    fun carHeadUnitsBrowseAllStationsAndTheRecentOnes() {
        val service = Robolectric.buildService(PlaybackService::class.java).create().get()
        Host.startsPlaying(controller, "charlie") { controller.play(station("charlie")) }
        // ResultProbe collects what onLoadChildren sends; sent and value are polled because the
        // result may be sent later.
        val all = ResultProbe<MutableList<MediaItem>>()
        // "/" lists all stations and "/recent" the recently played ones.
        service.onLoadChildren("/", all)
        val recent = ResultProbe<MutableList<MediaItem>>()
        service.onLoadChildren("/recent", recent)
        assertTrue(Host.waitFor { all.sent && recent.sent })
        assertTrue(all.value!!.map { it.mediaId }.containsAll(listOf("alpha", "bravo", "charlie")))
        // Only charlie has been played in this test, so the recent list must hold just it.
        assertEquals(listOf("charlie"), recent.value!!.map { it.mediaId })

        // TOGGLE with EXTRA_MEDIA_ID must play the station with that id, here bravo.
        assertTrue(Host.startsPlaying(controller, "bravo") {
            service.onStartCommand(Intent(app, PlaybackService::class.java).setAction("ru.jalvebex.core.TOGGLE")
                .putExtra("ru.jalvebex.core.EXTRA_MEDIA_ID", "bravo"), 0, 2)
        })
    }

    @Test
    fun aStationWhoseStreamDoesNotAnswerEndsInTheErrorStateWithoutACrash() {
        // The echo stream does not answer; the controller must settle in PAUSED and the test must
        // end without an exception.
        controller.play(station("echo"))
        assertTrue(Host.waitFor { controller.playbackState == PlaybackState.PAUSED })
    }
}
