/*
 * Checks the main screen's station list against the five stations the server serves. Opening the
 * screen runs the sync the app queued; the list, the favourites filter, the grid toggle and the
 * search field are then judged by the station names shown on screen.
 */
package ru.jalvebex.home

import android.widget.EditText
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.db2.StationRepository
import io.reactivex.rxjava3.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.jalvebex.AppTestRunner
import ru.jalvebex.Host
import ru.jalvebex.JalvebexActivity
import ru.jalvebex.R

@RunWith(AppTestRunner::class)
class MainScreenTest {
    private val all = listOf("Stub Alpha FM", "Stub Bravo Radio", "Stub Charlie Jazz", "Stub Delta Talk", "Stub Echo Off Air")

    private fun openMainScreen(): JalvebexActivity {
        val activity = Robolectric.buildActivity(JalvebexActivity::class.java).setup().get()
        // Robolectric only records the queued sync job, and running it here is what fills the
        // list.
        Host.runScheduledSyncs(RuntimeEnvironment.getApplication())
        return activity
    }

    /**
     * Keeps only known station names, in screen order, and drops every other text on screen.
     */
    private fun JalvebexActivity.shownStations() = Host.texts(window.decorView).filter { it in all }

    @Test
    fun theMainScreenListsTheServersStationsWithFavouritesOnlyAndGridChoices() {
        val activity = openMainScreen()
        // On failure, the message lists every text on the screen.
        assertTrue(Host.texts(activity.window.decorView).toString(), Host.waitFor { activity.shownStations() == all })

        val repository: StationRepository = GlobalContext.get().get()
        // The favourite is set directly in the repository; the menu item only switches the filter.
        repository.toggleFavorite("bravo").subscribeOn(Schedulers.io()).blockingAwait()
        shadowOf(activity).clickMenuItem(R.id.showFavorites)
        assertTrue(Host.waitFor { activity.shownStations() == listOf("Stub Bravo Radio") })
        // A second click turns the filter off, and all five stations come back.
        shadowOf(activity).clickMenuItem(R.id.showFavorites)
        assertTrue(Host.waitFor { activity.shownStations() == all })

        shadowOf(activity).clickMenuItem(R.id.toggleGrid)
        val list = activity.window.decorView.findViewById<RecyclerView>(R.id.recyclerView)
        assertTrue(Host.waitFor { list.layoutManager is GridLayoutManager })
    }

    @Test
    fun searchShowsTheStationsWhoseNameHoldsTheText() {
        val activity = openMainScreen()
        assertTrue(Host.waitFor { activity.shownStations() == all })
        val search = activity.findViewById<EditText>(R.id.searchView)
        // Lowercase "bravo" finds "Stub Bravo Radio", so the search ignores case.
        search.setText("bravo")
        assertTrue(Host.waitFor { activity.shownStations() == listOf("Stub Bravo Radio") })
        search.setText("")
        assertTrue(Host.waitFor { activity.shownStations() == all })
    }
}
