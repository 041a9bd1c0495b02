/*
 * Drives the settings screen of JalvebexActivity under AppTestRunner; openSettings taps the
 * settings menu item and waits for SettingsFragment in the container. One test picks night modes
 * through the preference's change listener, checks the stored value and AppCompatDelegate's
 * default mode, then toggles GRID_VIEW and goes back until the station list uses a grid. The other
 * checks that while signed out a forced sync leaves the user's cloud stations empty, and that
 * after a sign-in a sync uploads the local custom station and brings in the cloud one.
 */
package ru.jalvebex.settings

import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.TwoStatePreference
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.db2.Station
import app.db2.StationRepository
import app.settings.SettingsFragment
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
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
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The activity is returned as well, so a test can press back on it.
     */
    private fun openSettings(): Pair<JalvebexActivity, SettingsFragment> {
        val activity = Robolectric.buildActivity(JalvebexActivity::class.java).setup().get()
        shadowOf(activity).clickMenuItem(R.id.settings)
        lateinit var settings: SettingsFragment
        // A non-null view means the fragment has passed onCreateView, after onCreate set up its
        // preferences, so findPreference works.
        assertTrue(Host.waitFor {
            (activity.supportFragmentManager.findFragmentById(R.id.container) as? SettingsFragment)?.also { settings = it }?.view != null
        })
        return activity to settings
    }

    /** What a tap on a choice does: the preference asks its listener, then stores the value. */
    private fun ListPreference.choose(value: String) {
        // Setting value alone would skip the change listener that a real tap runs first; if the
        // listener returns false, the old value stays.
        if (callChangeListener(value)) this.value = value
    }

    @Test
    fun nightModeAndTheListLayoutChangeAtOnce() {
        val (activity, settings) = openSettings()
        val nightMode = settings.findPreference<ListPreference>("NIGHT_MODE")!!
        nightMode.choose("no")
        // ru.jalvebex_preferences is the default preferences file for package ru.jalvebex, so this
        // reads what the preference stored.
        assertEquals("no", app.getSharedPreferences("ru.jalvebex_preferences", 0).getString("NIGHT_MODE", null))
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        nightMode.choose("yes")
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())

        settings.findPreference<TwoStatePreference>("GRID_VIEW")!!.performClick()
        // Back leaves the settings screen; the wait passes once the list's layout manager is a
        // GridLayoutManager.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(Host.waitFor {
            activity.findViewById<RecyclerView>(R.id.recyclerView)?.layoutManager is GridLayoutManager
        })
    }

    @Test
    fun customStationsGoToTheCloudOnlyForASignedInUser() {
        val (_, settings) = openSettings()
        assertEquals(app.getString(R.string.settings_account_signed_out), settings.findPreference<Preference>("ACCOUNT")!!.summary)
        val repository: StationRepository = GlobalContext.get().get()
        // The station is saved on the io scheduler and awaited, so the sync below sees it.
        repository.replaceCustomList(listOf(Station("+mine").apply { name = "Mine"; url = "http://127.0.0.1/mine" }))
            .subscribeOn(Schedulers.io()).blockingAwait()
        Host.sync(force = true)
        val users = FirebaseFirestore.getInstance().collection("users")
        // With nobody signed in, the forced sync leaves the tester's stations collection empty.
        assertTrue(users.document("tester").collection("stations").get().result.isEmpty)

        // A test signs a user in: the stand-in signs nobody in by itself.
        val auth = FirebaseAuth.getInstance()
        auth.signInWithCredential(GoogleAuthProvider.getCredential("tester", null))
        try {
            users.document("tester").collection("stations").document("+cloud")
                .set(mapOf("key" to "+cloud", "name" to "From the cloud", "logo" to "", "path" to "http://127.0.0.1/cloud", "sort" to 1))
            Host.sync(force = true)
            assertTrue(users.document("tester").collection("stations").document("+mine").get().result.exists())
            val keys = repository.observeAllStations().subscribeOn(Schedulers.io()).blockingGet().map { it.key }
            // Both keys being present shows that the sync sent the custom station up and brought
            // the cloud station down.
            assertTrue(keys.toString(), "+cloud" in keys && "+mine" in keys)
        } finally {
            // FirebaseAuth is one instance per process, so signing out stops later tests from
            // starting signed in.
            auth.signOut()
        }
    }
}
