/*
 * Checks the now-playing sheet of a JalvebexActivity against live playback: the playing station
 * and track, the newest-first history, the cover from the StationStoreHolder's artwork, the
 * track's links, and the fallback to the stream's own title. Each test sets up the activity and
 * runs the scheduled syncs so the repository holds the stations. The controller then plays a
 * station, and every check waits because tracks, history and covers arrive asynchronously. One
 * test needs no activity: it runs DiffUtil on ItemDiffCallback directly to see how a history row
 * changes when its cover arrives.
 */
package ru.jalvebex.sheet

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.graphics.drawable.RoundedBitmapDrawable
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListUpdateCallback
import androidx.recyclerview.widget.RecyclerView
import app.station2.ItemDiffCallback
import app.db2.StationRepository
import app.playback.PlaybackController
import app.playback.PlaybackState
import io.reactivex.rxjava3.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import player.state.StationContext
import player.state.StationStoreHolder
import ru.jalvebex.AppTestRunner
import ru.jalvebex.Host
import ru.jalvebex.JalvebexActivity
import ru.jalvebex.R

@RunWith(AppTestRunner::class)
class NowPlayingSheetTest {
    @Test
    fun theSheetShowsThePlayingStationItsTrackCoverAndNewestFirstHistoryAndPauses() {
        val activity = Robolectric.buildActivity(JalvebexActivity::class.java).setup().get()
        // The scheduled syncs run so the stations can be read from the repository below.
        Host.runScheduledSyncs(RuntimeEnvironment.getApplication())
        val repository: StationRepository = GlobalContext.get().get()
        val controller: PlaybackController = GlobalContext.get().get()
        // The stub's "charlie" plays Take 126, Four Forty and Take 127 in a loop, eight seconds each.
        val charlie = repository.getStation("charlie").subscribeOn(Schedulers.io()).blockingGet()!!
        controller.play(charlie)

        val root = activity.window.decorView
        val track = root.findViewById<TextView>(R.id.track_artist)
        val history = root.findViewById<RecyclerView>(R.id.queue)
        // The artist-and-title texts of charlie's loop in play order; the modular index further
        // down relies on this order.
        val loop = listOf("Quartet Localhost - Take 126", "Sine Wave Trio - Four Forty", "Quartet Localhost - Take 127")
        // Returns the loop entry that the track view shows, but only while the station's name is
        // also on screen; null otherwise.
        fun shown() = loop.singleOrNull { "Stub Charlie Jazz" in Host.texts(root) && it == track.text.toString() }
        assertTrue(Host.waitFor { shown() != null })
        // The collapsed sheet's own title stays shown while the bar above the history is not scrolled.
        assertEquals(1f, root.findViewById<View>(R.id.title).alpha)
        val first = shown()!!
        // Robolectric's audio output now and then stops taking audio: the station is then started
        // again, as a listener would.
        var since = System.currentTimeMillis()
        // Waits for the track to change from the first one; after every 15 seconds without a
        // change the station is played again and the count restarts.
        assertTrue(Host.waitFor {
            if (System.currentTimeMillis() - since > 15_000) controller.play(charlie).also { since = System.currentTimeMillis() }
            shown().let { it != null && it != first }
        })
        // While the next track plays, the history starts with the track played before it (the
        // loop may have moved on by the time the history has loaded).
        assertTrue(Host.waitFor {
            // indexOf gives -1 when nothing is shown, which the playing >= 0 check rejects; the
            // previous entry wraps around, e.g. with Take 126 at index 0 it is (0 + 3 - 1) % 3 =
            // 2, Take 127.
            val playing = loop.indexOf(shown() ?: "")
            val before = loop[(playing + loop.size - 1) % loop.size]
            // At least two history rows must be loaded, and only the part after " - " is looked
            // for in the first row's text.
            playing >= 0 && (history.adapter?.itemCount ?: 0) >= 2 && before.substringAfter(" - ") in Host.texts(history).first()
        })
        // The new track is the server's, with its cover, once loaded, shown.
        assertTrue(Host.waitFor { controller.loadingState.value!!.id != null && showsTheStoresCover(root) })

        // The control button must pause playback.
        root.findViewById<View>(R.id.control).performClick()
        assertTrue(Host.waitFor { controller.playbackState == PlaybackState.PAUSED })
    }

    @Test
    fun aHistoryTrackWhoseCoverArrivesIsUpdatedInPlace() {
        val changes = mutableListOf<String>()
        // The new list holds the same id, title and key; only coverUrl differs.
        val track = StationContext(id = 7, title = "Take 126", key = "charlie")
        DiffUtil.calculateDiff(ItemDiffCallback(0, listOf(track), listOf(track.copy(coverUrl = "c.png")))).dispatchUpdatesTo(object : ListUpdateCallback {
            override fun onInserted(position: Int, count: Int) { changes += "inserted $position" }
            override fun onRemoved(position: Int, count: Int) { changes += "removed $position" }
            override fun onMoved(fromPosition: Int, toPosition: Int) { changes += "moved $fromPosition" }
            override fun onChanged(position: Int, count: Int, payload: Any?) { changes += "changed $position" }
        })
        // A single change at position 0, with no removal or insertion, means the row is updated in
        // place because the two items count as the same.
        assertEquals(listOf("changed 0"), changes)
    }

    // The store loads the current track's cover (else the station's logo) and drops a late one.
    private fun showsTheStoresCover(root: View): Boolean {
        val store: StationStoreHolder = GlobalContext.get().get()
        // as? gives null when the cover holds some other drawable, so the check is false then.
        val shown = root.findViewById<ImageView>(R.id.cover).drawable as? RoundedBitmapDrawable
        // === requires the very Bitmap the store holds as its artwork, not merely an equal one.
        return shown != null && shown.bitmap === store.artwork.value!!.bitmap()
    }

    @Test
    fun theServersTrackDataGiveTheSheetTheCoverAndTheLinksAndAStationWithoutThemShowsTheStreamsTitle() {
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(JalvebexActivity::class.java).setup().get()
        Host.runScheduledSyncs(app)
        val repository: StationRepository = GlobalContext.get().get()
        val controller: PlaybackController = GlobalContext.get().get()
        val root = activity.window.decorView
        controller.play(repository.getStation("alpha").subscribeOn(Schedulers.io()).blockingGet()!!)
        // The expected cover is alpha's cover-plus.png under the stations path of the base URL.
        val cover = "${System.getProperty("jalvebex.baseUrl")}/stations/alpha/cover-plus.png"
        assertTrue(Host.waitFor { controller.loadingState.value!!.coverUrl == cover && showsTheStoresCover(root) })

        // A browser activity that handles https VIEW intents is registered, so the link's intent
        // resolves to an activity.
        val browser = ComponentName("org.browser", "org.browser.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        shadowOf(app.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("https")
        })
        // button_spacer opens the track's links in an AlertDialog, read here as the latest dialog
        // shown.
        root.findViewById<View>(R.id.button_spacer).performClick()
        val links = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // The entry is found by its label; single() fails if that label is absent or listed twice.
        val apple = (0 until links.adapter.count).single { links.adapter.getItem(it).toString() == "Apple Music" }
        links.performItemClick(links, apple, links.adapter.getItemId(apple))
        // The started activity's data must be the chosen link's URL.
        assertEquals("https://music.example/track/1103", shadowOf(activity).nextStartedActivity.dataString)

        // delta has no track data from the server, so the shown text must come from the stream's
        // ICY title.
        controller.play(repository.getStation("delta").subscribeOn(Schedulers.io()).blockingGet()!!)
        val track = root.findViewById<TextView>(R.id.track_artist)
        assertTrue(Host.waitFor { track.text.toString() == "Delta Desk - Heard Via ICY" })
    }
}
