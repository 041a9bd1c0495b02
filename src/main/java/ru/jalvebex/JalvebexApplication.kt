/*
 * Sets up the app when its main process starts: preferences, logger, playback service and widget
 * controller are built lazily on first use, and initialization runs only when the current process
 * name equals the package name. Initialization installs a global RxJava error handler, applies the
 * stored night mode, enables vector drawables from resources, and refreshes any placed home-screen
 * widgets. The process name comes from the platform API on Android P and later; older versions try
 * a reflective call and then the list of running processes.
 */
package ru.jalvebex

import android.app.ActivityManager
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.os.Process
import androidx.core.content.ContextCompat as ContextServices
import androidx.appcompat.app.AppCompatDelegate
import logging.Logger
import app.resources.ContextCallback
import app.secureprefs.DensityHolder
import app.secureprefs.SecurePreferences
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import diagnostics.log
import app.widget.WidgetController
import jalvebex.ui.ConsumerLambda
import ru.jalvebex.widget.WidgetProvider

class JalvebexApplication : Application() {

    /**
     * Each lazy uses SYNCHRONIZED, so the first access from any thread builds exactly one
     * instance; reading widgetUpdater.value builds playbackService and settings first, because
     * each initializer reads the previous value.
     */
    val settings: Lazy<SecurePreferences> = lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
        SecurePreferences(this)
    }

    val logger: Lazy<Logger> = lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
        Logger(this)
    }

    private val playbackService: Lazy<MediaPlayerServicePlugin> =
        lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            MediaPlayerServicePlugin(settings.value)
        }

    val widgetUpdater: Lazy<WidgetController> =
        lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            WidgetController(this, playbackService.value)
        }

    override fun onCreate() {
        super.onCreate()

        // Only the main process initializes the app
        val isActive = packageName == getProcessName(this)
        // If getProcessName returns null, the comparison is false and nothing is initialized in
        // this process.
        if (isActive) {
            initialize()
        }
    }

    private fun initialize() {
        log(logger.value, "app", "initialize()")

        // Installed first in initialize, so RxJava errors that later subscriptions cannot deliver
        // reach this handler.
        RxJavaPlugins.setErrorHandler(ConsumerLambda(ContextCallback(this, 1), 1))

        val nightMode = when (settings.value.getStringOrDefault(NIGHT_MODE, "yes")) {
            "no" -> AppCompatDelegate.MODE_NIGHT_NO
            "follow_system" -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            "auto_battery" -> AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY
            else -> AppCompatDelegate.MODE_NIGHT_YES
        }
        // Any stored value other than the three listed, including the default "yes" for a missing
        // key, selects MODE_NIGHT_YES.
        AppCompatDelegate.setDefaultNightMode(nightMode)

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        val widgetController = widgetUpdater.value
        val context = widgetController.context
        val manager = ContextServices.getSystemService(context, AppWidgetManager::class.java)
        if (manager != null) {
            val appWidgetIds = manager.getAppWidgetIds(ComponentName(context, WidgetProvider::class.java))
            // The controller is still created when no widget is placed, because
            // widgetUpdater.value was already read; updates and observation start only when at
            // least one WidgetProvider instance exists.
            if (appWidgetIds.isNotEmpty()) {
                widgetController.updateWidgets(manager, appWidgetIds)
                widgetController.startObserving()
            }
        }
    }

    private fun getProcessName(context: Context): String? {
        // Tried in order: platform API, then reflection, then fallbackProcessName, which runs when
        // reflection throws or returns a non-String.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName()
        } else {
            // Using reflection since ActivityThread is an internal API
            try {
                val clazz =
                    Class.forName("android.app.ActivityThread", false, DensityHolder::class.java.classLoader)
                val method = clazz.getDeclaredMethod("currentProcessName")
                method.isAccessible = true
                // The receiver is null because currentProcessName is invoked as a static method.
                val result = method.invoke(null)
                if (result is String) {
                    return result
                }
            } catch (ignore: Throwable) {
            }
            fallbackProcessName(context)
        }
    }

    // Looks up the name of the process with this pid among the running app processes
    private fun fallbackProcessName(context: Context): String? {
        // requireNotNull throws IllegalArgumentException if the ActivityManager service is
        // unavailable.
        val am = requireNotNull(ContextServices.getSystemService(context, ActivityManager::class.java))
        val pid = Process.myPid()
        // A null process list is treated as empty, so the method then returns null.
        for (info in am.runningAppProcesses ?: emptyList()) {
            if (info.pid == pid) {
                return info.processName
            }
        }
        return null
    }

    companion object {
        private const val NIGHT_MODE = "NIGHT_MODE"
    }
}
