package ru.jalvebex

import androidx.startup.AppInitializer
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.jalvebex.core.startup.GlideInitializer

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startupInitializersRunWhenTheAppStarts() {
        // The host's part: Android creates the manifest's providers as the app starts.
        val app = RuntimeEnvironment.getApplication()
        Host.installProviders(app)
        assertTrue(AppInitializer.getInstance(app).isEagerlyInitialized(GlideInitializer::class.java))
    }
}
