package ru.jalvebex

import android.content.ContentProvider
import android.content.Context
import android.content.pm.PackageManager
import androidx.startup.AppInitializer
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The part of an app start that Android does and Robolectric leaves out. */
object Host {
    /**
     * Android creates the manifest's content providers (androidx.startup's among them) after the
     * Application is attached and before its onCreate runs.
     */
    fun installProviders(context: Context) {
        // Each test's Application stands for a new process: what the last one left in static
        // fields of the libraries that the providers start is gone.
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        stopKoin()
        // The package installer records where the app came from.
        shadowOf(context.packageManager).setInstallSourceInfo(context.packageName, null, null)
        val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PROVIDERS)
        for (provider in info.providers.orEmpty()) {
            Robolectric.setupContentProvider(
                Class.forName(provider.name).asSubclass(ContentProvider::class.java), provider.authority
            )
        }
    }
}
