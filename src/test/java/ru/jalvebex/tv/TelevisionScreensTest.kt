/*
 * Robolectric tests of the TV screens under a landscape television qualifier. The browse test
 * waits for the synced stations in the sidebar and clicks one to play it. It then checks the
 * playback row, and checks that a favourite added after a pause and resume adds a second row. The
 * launcher test shows that the phone entry screen hands over to TelevisionActivity and rewrites
 * three settings. The search and settings tests drive their leanback screens through the view
 * tree. The helpers shownStations and clickable find station labels and clickable views by their
 * text.
 */
package ru.jalvebex.tv

import android.app.UiModeManager
import android.content.ComponentName
import android.content.Intent
import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import app.db2.StationRepository
import app.playback.PlaybackController
import app.station.edit.MainBrowseFragment
import io.reactivex.rxjava3.schedulers.Schedulers
import app.secureprefs.SecurePreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.jalvebex.AppTestRunner
import ru.jalvebex.Host
import ru.jalvebex.JalvebexActivity
import ru.jalvebex.R
import ru.jalvebex.TelevisionActivity
import ru.jalvebex.ui.television.search.TelevisionSearchActivity
import ru.jalvebex.ui.television.settings.TelevisionSettingsActivity

@RunWith(AppTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-television")
class TelevisionScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * These are the five names the stub server serves. Because the browse test compares with ==,
     * the sidebar must show all of them in this order.
     */
    private val all = listOf("Stub Alpha FM", "Stub Bravo Radio", "Stub Charlie Jazz", "Stub Delta Talk", "Stub Echo Off Air")

    /**
     * Only texts that are station names are kept, in the order Host.texts gives them, so labels,
     * headers and buttons drop out.
     */
    private fun shownStations(view: View) = Host.texts(view).filter { it in all }

    /** The view that takes a click for the item showing [text], as a remote's select key does. */
    private fun clickable(view: View, text: String): View? = when {
        view.hasOnClickListeners() && text in Host.texts(view) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { clickable(view.getChildAt(it), text) }
        else -> null
    }

    @Test
    fun theStartCommandOnATvOpensTheBrowseRowsAndAChosenStationPlaysInThePlaybackRow() {
        // The component is named by a class name string, the way a launcher's start intent names
        // it.
        val intent = Intent(Intent.ACTION_MAIN).setComponent(ComponentName(app, "ru.jalvebex.TelevisionActivity"))
        val screen = Robolectric.buildActivity(TelevisionActivity::class.java, intent).setup()
        val activity = screen.get()
        // Scheduled syncs are run here, before the test waits on the sidebar.
        Host.runScheduledSyncs(app)
        val root = activity.window.decorView
        val sidebar = root.findViewById<View>(R.id.sidebar_fragment)
        // The test polls until the sidebar lists all five names in order. On failure, the message
        // is every text on the screen.
        assertTrue(Host.texts(root).toString(), Host.waitFor { shownStations(sidebar) == all })

        val controller: PlaybackController = GlobalContext.get().get()
        // The click is the action that must start station "charlie". The !! fails the test if no
        // clickable item shows the name.
        assertTrue(Host.startsPlaying(controller, "charlie") { clickable(sidebar, "Stub Charlie Jazz")!!.performClick() })
        val playbackRow = root.findViewById<View>(androidx.leanback.R.id.playback_controls_dock)
        assertTrue(Host.texts(playbackRow).toString(), Host.waitFor { "Stub Charlie Jazz" in Host.texts(playbackRow) })

        // Away and back: a new favourite still gets its row after the playback row.
        screen.pause().stop().restart().resume()
        val repository: StationRepository = GlobalContext.get().get()
        repository.toggleFavorite("charlie").subscribeOn(Schedulers.io()).blockingAwait()
        // The fragment is looked up by its tag "i7.L". The count of 2 is the playback row plus the
        // favourites row.
        val browse = activity.supportFragmentManager.findFragmentByTag("i7.L") as MainBrowseFragment
        assertTrue(Host.waitFor { browse.adapter.size() == 2 })
    }

    @Test
    fun theLauncherScreenOnATvSetsTheTvDefaultsAndHandsOverToTheTvScreen() {
        // A TV's UiModeManager reports the TV mode; Robolectric's qualifier sets only the configuration.
        shadowOf(app.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        val settings: SecurePreferences = GlobalContext.get().get()
        // The value is set to true first, so the checks below can see the launcher overwrite it
        // with false.
        settings.putBoolean("SHOW_FAVORITES_ONLY", true)

        // Android ends an activity that finishes in onCreate without starting it.
        val launcher = Robolectric.buildActivity(JalvebexActivity::class.java).create().get()
        assertEquals(TelevisionActivity::class.java.name, shadowOf(launcher).nextStartedActivity.component!!.className)
        assertTrue(launcher.isFinishing)
        // The default is true, so this passes only if false was stored.
        assertFalse(settings.getBooleanOrDefault("SHOW_FAVORITES_ONLY", true))
        // The default is false, so this passes only if true was stored.
        assertTrue(settings.getBooleanOrDefault("SINGLE_BITRATE", false))
        // The empty default means this passes only if "high" was stored.
        assertEquals("high", settings.getStringOrDefault("PREFERRED_BITRATE", ""))
    }

    @Test
    fun tvSearchFindsStationsByPartOfTheirNameAndNoneForTextThatMatchesNothing() {
        // The sync runs before the activity opens, so the search has stations to find.
        Host.sync(force = true)
        val activity = Robolectric.buildActivity(TelevisionSearchActivity::class.java).setup().get()
        val root = activity.window.decorView
        val editor = root.findViewById<EditText>(androidx.leanback.R.id.lb_search_text_editor)
        editor.setText("Jazz")
        // "Jazz" matches only one of the five names.
        assertTrue(Host.texts(root).toString(), Host.waitFor { shownStations(root) == listOf("Stub Charlie Jazz") })
        editor.setText("nothing like this")
        // Text that matches nothing must leave no station labels on screen.
        assertTrue(Host.texts(root).toString(), Host.waitFor { shownStations(root).isEmpty() })
    }

    @Test
    fun tvSettingsOpenAndTheQualitySwitchChangesTheSetting() {
        val activity = Robolectric.buildActivity(TelevisionSettingsActivity::class.java).setup().get()
        val root = activity.window.decorView
        val title = activity.getString(R.string.settings_single_bitrate)
        // The test waits until the switch row is both drawn and clickable.
        assertTrue(Host.texts(root).toString(), Host.waitFor { clickable(root, title) != null })
        val settings: SecurePreferences = GlobalContext.get().get()
        // The read uses a default of true, so this holds when the value is stored as true or not
        // stored at all.
        assertTrue(settings.getBooleanOrDefault("SINGLE_BITRATE", true))
        clickable(root, title)!!.performClick()
        // With the same default of true, only a stored false ends the wait.
        assertTrue(Host.waitFor { !settings.getBooleanOrDefault("SINGLE_BITRATE", true) })
    }
}
