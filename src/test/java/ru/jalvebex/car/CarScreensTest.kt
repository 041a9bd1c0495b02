/*
 * Drives the two car screens while a station plays. Before each test, a forced sync fills the
 * station repository from the server, and the Koin-held PlaybackController starts "alpha". The
 * first test clicks CarModeActivity's buttons and waits until the controller state and the
 * button's icon agree. The second binds AutoActivity to a PlaybackService built by hand, so every
 * service start the screen makes must be handed to that service before the controller reacts. All
 * checks wait through Host, because playback and screen updates arrive on other threads and
 * through the main looper.
 */
package ru.jalvebex.car

import android.content.ComponentName
import android.content.Intent
import android.widget.ImageView
import android.widget.TextView
import androidx.media.MediaBrowserServiceCompat
import app.db2.StationRepository
import app.playback.PlaybackController
import app.playback.PlaybackState
import io.reactivex.rxjava3.schedulers.Schedulers
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.jalvebex.AppTestRunner
import ru.jalvebex.AutoActivity
import ru.jalvebex.Host
import ru.jalvebex.R
import ru.jalvebex.core.service.PlaybackService

@RunWith(AppTestRunner::class)
class CarScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: PlaybackController

    @Before
    fun playAStation() {
        Host.sync(force = true)
        controller = GlobalContext.get().get()
        val repository: StationRepository = GlobalContext.get().get()
        // The repository read blocks on the io scheduler. startsPlaying records PLAYING as it
        // passes, so even a brief PLAYING counts as started.
        assertTrue(Host.startsPlaying(controller, "alpha") { controller.play(repository.getStation("alpha").subscribeOn(Schedulers.io()).blockingGet()!!) })
    }

    /**
     * Robolectric records the resource each drawable was created from, so a button's icon is
     * checked by its drawable id.
     */
    private fun ImageView.shows(drawable: Int) = shadowOf(this.drawable).createdFromResId == drawable

    @Test
    fun carModeShowsThePlayingStationAndItsButtonsPauseResumeAndSwitchStations() {
        val activity = Robolectric.buildActivity(CarModeActivity::class.java).setup().get()
        val name = activity.findViewById<TextView>(R.id.station_text)
        val play = activity.findViewById<ImageView>(R.id.play_button)
        assertTrue(Host.waitFor { name.text.toString() == "Stub Alpha FM" && play.shows(R.drawable.pause) })

        play.performClick()
        // PAUSED stays put, so plain polling is enough here. Resuming goes through startsPlaying
        // because PLAYING may not last.
        assertTrue(Host.waitFor { controller.playbackState == PlaybackState.PAUSED && play.shows(R.drawable.play) })
        assertTrue(Host.startsPlaying(controller, "alpha") { play.performClick() } && play.shows(R.drawable.pause))
        // Next moves from alpha to bravo, and previous moves back, so the controller steps through
        // the synced stations in order.
        assertTrue(Host.startsPlaying(controller, "bravo") { activity.findViewById<ImageView>(R.id.next).performClick() })
        assertTrue(Host.waitFor { name.text.toString() == "Stub Bravo Radio" })
        assertTrue(Host.startsPlaying(controller, "alpha") { activity.findViewById<ImageView>(R.id.previous).performClick() })
        assertTrue(Host.waitFor { name.text.toString() == "Stub Alpha FM" })
    }

    @Test
    fun theOtherVersionsCarScreenFollowsTheStationItsTrackAndItsButtonsAndTheArtworkTapSwitchesTheTheme() {
        // Android runs the media browser service that the screen binds to, and hands the
        // screen's commands to it.
        val bind = Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setClass(app, PlaybackService::class.java)
        val service = Robolectric.buildService(PlaybackService::class.java, bind).create().get()
        // Robolectric does not connect a bindService call by itself; this makes binding with this
        // intent reach the service's own binder from onBind.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, ComponentName(app, PlaybackService::class.java), service.onBind(bind))
        fun deliverStartedCommands() {
            // Robolectric only queues started-service intents. This drains the queue into
            // onStartCommand with start ids counting from 1, and the sequence ends when
            // nextStartedService returns null.
            generateSequence { shadowOf(app).nextStartedService }.forEachIndexed { id, it -> service.onStartCommand(it, 0, id + 1) }
        }

        val screen = Robolectric.buildActivity(AutoActivity::class.java).setup()
        val activity = screen.get()
        val title = activity.findViewById<TextView>(R.id.titleView)
        val play = activity.findViewById<ImageView>(R.id.playPauseView)
        assertTrue(Host.waitFor { title.text.toString() == "Stub Alpha FM" && play.shows(R.drawable.ic_pause_black_36dp) })

        play.performClick()
        deliverStartedCommands()
        assertTrue(Host.waitFor { controller.playbackState == PlaybackState.PAUSED && play.shows(R.drawable.ic_play_arrow_black_36dp) })
        // The icon check runs only after startsPlaying has seen PLAYING, so the pause icon must
        // follow the resumed state.
        assertTrue(Host.startsPlaying(controller, "alpha") { play.performClick(); deliverStartedCommands() } && play.shows(R.drawable.ic_pause_black_36dp))
        // Compares the title, subtitle and info texts in that order; an empty string means that
        // view shows nothing.
        fun shows(vararg texts: String) = Host.waitFor { listOf(title, activity.findViewById(R.id.subtitleView), activity.findViewById(R.id.infoView)).map { it.text.toString() } == texts.toList() }
        assertTrue(shows("Stub Alpha FM", "Loopback Blues", "Null Island Orchestra"))

        fun press(button: Int) {
            activity.findViewById<ImageView>(button).performClick()
            deliverStartedCommands()
        }
        press(R.id.skipToNextView)
        // Each press needs deliverStartedCommands, or the skip never reaches the service and the
        // texts stay on the old station.
        assertTrue(shows("Stub Bravo Radio", "Port 8765", "The Stubs"))
        press(R.id.skipToPreviousView)
        assertTrue(shows("Stub Alpha FM", "Loopback Blues", "Null Island Orchestra"))

        // The offline station has no logo and no track: no cover ever loads.
        val repository: StationRepository = GlobalContext.get().get()
        // The controller plays "echo" directly rather than through a button. The play icon must
        // come back, because the offline station does not keep playing.
        controller.play(repository.getStation("echo").subscribeOn(Schedulers.io()).blockingGet()!!)
        assertTrue(shows("Stub Echo Off Air", "", "") && Host.waitFor { play.shows(R.drawable.ic_play_arrow_black_36dp) })
        val blur = activity.findViewById<ImageView>(R.id.blurView)
        // Each tap on the artwork flips the blur view: the first tap hides it and the second shows
        // it again.
        activity.findViewById<ImageView>(R.id.artworkView).performClick()
        assertTrue(blur.visibility == android.view.View.INVISIBLE)
        activity.findViewById<ImageView>(R.id.artworkView).performClick()
        assertTrue(blur.visibility == android.view.View.VISIBLE)
        // Next wraps from the last station to the first.
        press(R.id.skipToNextView)
        assertTrue(shows("Stub Alpha FM", "Loopback Blues", "Null Island Orchestra"))

        // The service's process ends: the screen is disconnected but still bound until it stops.
        shadowOf(app).boundServiceConnections.single().onServiceDisconnected(ComponentName(app, PlaybackService::class.java))
        screen.stop()
        assertTrue(shadowOf(app).boundServiceConnections.isEmpty())
    }
}
