package ru.jalvebex

import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.jalvebex.core.startup.GlideInitializer

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startupInitializersRunWhenTheAppStarts() {
        // The host's part: Android creates the manifest's providers as the app starts.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "ru.jalvebex.androidx-startup")
        val app = RuntimeEnvironment.getApplication()
        assertTrue(AppInitializer.getInstance(app).isEagerlyInitialized(GlideInitializer::class.java))
    }
}
