package ru.jalvebex.sheet

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.db2.StationRepository
import app.playback.PlaybackController
import app.playback.PlaybackState
import io.reactivex.rxjava3.schedulers.Schedulers
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import ru.jalvebex.AppTestRunner
import ru.jalvebex.Host
import ru.jalvebex.JalvebexActivity
import ru.jalvebex.R

@RunWith(AppTestRunner::class)
class NowPlayingSheetTest {
    @Test
    fun theSheetShowsThePlayingStationItsTrackCoverAndHistoryAndPauses() {
        val activity = Robolectric.buildActivity(JalvebexActivity::class.java).setup().get()
        Host.runScheduledSyncs(RuntimeEnvironment.getApplication())
        val repository: StationRepository = GlobalContext.get().get()
        val controller: PlaybackController = GlobalContext.get().get()
        controller.play(repository.getStation("alpha").subscribeOn(Schedulers.io()).blockingGet()!!)

        val root = activity.window.decorView
        assertTrue(Host.waitFor {
            Host.texts(root).let { "Stub Alpha FM" in it && it.any { text -> "Null Island Orchestra" in text && "Loopback Blues" in text } }
        })
        val history = root.findViewById<RecyclerView>(R.id.queue)
        assertTrue(Host.waitFor { (history.adapter?.itemCount ?: 0) >= 2 && Host.texts(history).firstOrNull()?.contains("Fixture Waltz") == true })
        assertTrue(Host.waitFor { root.findViewById<ImageView>(R.id.cover).drawable != null })

        assertTrue(Host.waitFor { controller.playbackState == PlaybackState.PLAYING })
        root.findViewById<View>(R.id.control).performClick()
        assertTrue(Host.waitFor { controller.playbackState == PlaybackState.PAUSED })
    }
}
