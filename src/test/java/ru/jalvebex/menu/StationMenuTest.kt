/*
 * Exercises each station's menu and the add-station dialog of a MenuScreen: favourites and their
 * filter, sharing, copying a name, editing, adding by stream URL and deleting. Deleting is also
 * checked with a Firebase user signed in, whose stations sit in Firestore. Tests wait on the shown
 * list through Host.waitFor, because the list and the repository change off the main thread. The
 * StationRepository is read on RxJava's io scheduler with blockingGet, so what is stored can be
 * compared with what is shown. Stream URLs are built from the jalvebex.baseUrl system property.
 */
package ru.jalvebex.menu

import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import app.db2.Station
import app.db2.StationRepository
import app.playback.PlaybackController
import app.station.edit.EditStationDialogFragment
import app.station.edit.MenuOption
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import io.reactivex.rxjava3.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.jalvebex.AppTestRunner
import ru.jalvebex.Host
import ru.jalvebex.R

@RunWith(AppTestRunner::class)
class StationMenuTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Null when the property is unset, and the string templates below then begin with "null".
     */
    private val base = System.getProperty("jalvebex.baseUrl")
    /**
     * The five station names in the order the screen lists them at the start; stations() keeps
     * only these, so rows of added custom stations do not affect comparisons with this list.
     */
    private val all = listOf("Stub Alpha FM", "Stub Bravo Radio", "Stub Charlie Jazz", "Stub Delta Talk", "Stub Echo Off Air")

    /**
     * Filters the screen's texts down to the known names in their on-screen order, so an equality
     * check with all also checks that order.
     */
    private fun MenuScreen.stations() = shown().filter { it in all }

    /**
     * The filterStations menu item opens the EditStationDialogFragment used to add a station; its
     * dialog is cast to AlertDialog so its buttons can be clicked.
     */
    private fun MenuScreen.addStationDialog(): AlertDialog {
        shadowOf(activity).clickMenuItem(R.id.filterStations)
        return showing<EditStationDialogFragment>().dialog as AlertDialog
    }

    /**
     * The !! turns a missing field into a NullPointerException at the call.
     */
    private fun AlertDialog.field(id: Int) = findViewById<EditText>(id)!!

    @Test
    fun theMenuMarksAStationFavouriteShownUnderTheFilterUnmarksItAndSharesItsName() {
        val screen = MenuScreen()
        assertTrue(Host.waitFor { screen.stations() == all })

        // Marking a station as favourite and then turning on the showFavorites filter must leave
        // only that station shown.
        screen.choose(screen.openMenu("Stub Charlie Jazz"), MenuOption.ADD_TO_FAVORITES)
        shadowOf(screen.activity).clickMenuItem(R.id.showFavorites)
        assertTrue(screen.shown().toString(), Host.waitFor { screen.stations() == listOf("Stub Charlie Jazz") })

        // Unmarking it while the filter is on empties the list; clicking the filter item again
        // turns the filter off and brings back all five.
        screen.choose(screen.openMenu("Stub Charlie Jazz"), MenuOption.REMOVE_FROM_FAVORITES)
        assertTrue(Host.waitFor { screen.stations().isEmpty() })
        shadowOf(screen.activity).clickMenuItem(R.id.showFavorites)
        assertTrue(Host.waitFor { screen.stations() == all })

        screen.choose(screen.openMenu("Stub Charlie Jazz"), MenuOption.SHARE)
        // generateSequence pulls started activities until nextStartedActivity returns null, so
        // last() is the most recent start; it throws if nothing was started.
        val chooser = generateSequence { shadowOf(app).nextStartedActivity }.last()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("Stub Charlie Jazz", share.getStringExtra(Intent.EXTRA_SUBJECT))
        // The shared text is a link built from the station's key, charlie.
        assertEquals("https://jalvebex.ru/#charlie", share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun aStationAddedByItsStreamUrlTakesTheStreamsNameIsListedPlaysAndIsDeletedFromItsMenu() {
        val screen = MenuScreen()
        assertTrue(Host.waitFor { screen.stations() == all })

        val dialog = screen.addStationDialog()
        dialog.field(R.id.stationPath).setText("$base/stream/delta/url")
        // Typing the stream URL makes the dialog fill in the name read from the stream, which
        // arrives asynchronously, hence the wait.
        assertTrue(Host.waitFor { dialog.field(R.id.stationName).text.toString() == "Stub Delta Talk" })
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val repository: StationRepository = GlobalContext.get().get()
        // Keys beginning with "+" mark the stations added here, so added() leaves out the five
        // listed ones.
        fun added() = repository.observeAllStations().subscribeOn(Schedulers.io()).blockingGet().filter { it.key.startsWith("+") }
        assertTrue(Host.waitFor { added().size == 1 })
        val station = added().single()
        assertEquals("Stub Delta Talk" to "$base/stream/delta/url", station.name to station.url)

        val controller: PlaybackController = GlobalContext.get().get()
        // The added station must start playing when it is tapped in the list by its name and key.
        assertTrue(Host.startsPlaying(controller, station.key) { screen.play(name = "Stub Delta Talk", key = station.key) })

        screen.choose(screen.openMenu(key = station.key), MenuOption.DELETE)
        // Deleting from the menu must remove the station both from the repository and from the
        // shown rows, leaving the original five in order.
        assertTrue(Host.waitFor { added().isEmpty() && screen.row(key = station.key) == null })
        assertEquals(all, screen.stations())
    }

    @Test
    fun aCustomStationDeletedWhileSignedInIsGoneFromTheCloudAndStaysDeletedAfterASync() {
        val screen = MenuScreen()
        val repository: StationRepository = GlobalContext.get().get()
        // Two custom stations are stored locally before sign-in, both on the delta stream URL;
        // blockingAwait makes the write finish before the screen is used.
        repository.replaceCustomList(listOf("+one", "+two").map { key -> Station(key).apply { name = key; url = "$base/stream/delta/url" } })
            .subscribeOn(Schedulers.io()).blockingAwait()
        // A test signs a user in: the stand-in signs nobody in by itself. The cloud store stand-in
        // lives as long as the test process: this user is this test's alone.
        val auth = FirebaseAuth.getInstance()
        // The same id serves as the credential's token and as the Firestore user document read
        // below.
        auth.signInWithCredential(GoogleAuthProvider.getCredential("menu-tester", null))
        try {
            // A forced sync must upload both local custom stations to the user's stations
            // collection.
            Host.sync(force = true)
            val cloud = FirebaseFirestore.getInstance().collection("users").document("menu-tester").collection("stations")
            fun inCloud(key: String) = cloud.document(key).get().result.exists()
            fun local() = repository.observeAllStations().subscribeOn(Schedulers.io()).blockingGet().map { it.key }.filter { it.startsWith("+") }
            assertTrue(inCloud("+one") && inCloud("+two"))

            screen.choose(screen.openMenu(key = "+one"), MenuOption.DELETE)
            // The deletion must reach the cloud as well as the local list, and the forced sync
            // that follows must not bring "+one" back.
            assertTrue(Host.waitFor { !inCloud("+one") && local() == listOf("+two") })
            Host.sync(force = true)
            assertEquals(listOf("+two"), local())
            assertTrue(!inCloud("+one") && inCloud("+two"))
        } finally {
            // Signing out in finally keeps the user from staying signed in for later tests even
            // when an assertion fails.
            auth.signOut()
        }
    }

    @Test
    fun theAddDialogRefusesAnEmptyUrlAndACustomStationsMenuEditsCopiesAndSharesItsFields() {
        val screen = MenuScreen()
        val dialog = screen.addStationDialog()
        // With an empty path, the positive button must show the empty-path toast and leave the
        // dialog open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.error_empty_station_path), ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)

        // A stream that does not answer gives no name: the URL stands for it.
        val url = "$base/stream/echo/url"
        dialog.field(R.id.stationPath).setText(url)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The new station is found by its URL, shown as its name; a custom station's menu must
        // offer exactly these four options in this order.
        val menu = screen.openMenu(name = url)
        assertEquals(listOf(MenuOption.SHARE, MenuOption.COPY_STATION_NAME, MenuOption.EDIT, MenuOption.DELETE), screen.options(menu))
        screen.choose(menu, MenuOption.EDIT)
        val edit = screen.showing<EditStationDialogFragment>().dialog as AlertDialog
        // The edit dialog fills its fields asynchronously, so both must show the URL before the
        // name is changed.
        assertTrue(Host.waitFor { edit.field(R.id.stationPath).text.toString() == url && edit.field(R.id.stationName).text.toString() == url })
        edit.field(R.id.stationName).setText("My Echo")
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(screen.shown().toString(), Host.waitFor { screen.row(name = "My Echo") != null && screen.row(name = url) == null })

        screen.choose(screen.openMenu(name = "My Echo"), MenuOption.COPY_STATION_NAME)
        assertEquals("My Echo", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())
        screen.choose(screen.openMenu(name = "My Echo"), MenuOption.SHARE)
        val share = generateSequence { shadowOf(app).nextStartedActivity }.last().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The expected text is built with Uri.Builder so its query is encoded the same way, with
        // the name under n and the stream URL under p.
        assertEquals(Uri.parse("https://jalvebex.ru/a").buildUpon().appendQueryParameter("n", "My Echo").appendQueryParameter("p", url).build().toString(),
            share.getStringExtra(Intent.EXTRA_TEXT))
    }
}
