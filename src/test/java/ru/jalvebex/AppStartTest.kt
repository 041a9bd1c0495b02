/*
 * Checks what the application's start sets up: the eagerly run Glide initializer, one
 * WidgetController shared by the app and Koin, and a default night mode taken from the stored
 * NIGHT_MODE string.
 */
package ru.jalvebex

import androidx.appcompat.app.AppCompatDelegate
import androidx.startup.AppInitializer
import app.widget.WidgetController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RuntimeEnvironment
import ru.jalvebex.core.startup.GlideInitializer

@RunWith(AppTestRunner::class)
class AppStartTest {
    private val app = RuntimeEnvironment.getApplication() as JalvebexApplication

    @Test
    fun theAppStartsWithItsInitializersAndTheStoredNightMode() {
        assertTrue(AppInitializer.getInstance(app).isEagerlyInitialized(GlideInitializer::class.java))
        // assertSame needs the very same instance, so the app and Koin must not each build their
        // own controller.
        assertSame(app.widgetUpdater.value, GlobalContext.get().get<WidgetController>())
        // Nothing stored: night mode is on.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun theStoredNightModeChoosesTheAppsNightMode() {
        val choices = mapOf(
            "no" to AppCompatDelegate.MODE_NIGHT_NO,
            "follow_system" to AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM,
            "auto_battery" to AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY,
            "yes" to AppCompatDelegate.MODE_NIGHT_YES,
            "something else" to AppCompatDelegate.MODE_NIGHT_YES
        )
        for ((stored, mode) in choices) {
            // commit writes synchronously, so onCreate on the next line already reads the new
            // value.
            app.getSharedPreferences("ru.jalvebex_preferences", 0).edit().putString("NIGHT_MODE", stored).commit()
            app.onCreate()
            // The stored string is the failure message, and "something else" shows that an unknown
            // value falls back to MODE_NIGHT_YES.
            assertEquals(stored, mode, AppCompatDelegate.getDefaultNightMode())
        }
    }
}
