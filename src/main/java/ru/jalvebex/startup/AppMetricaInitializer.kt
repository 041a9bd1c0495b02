/*
 * Activates AppMetrica analytics at startup. ANR, crash and automatic session tracking are on;
 * native crash reporting, location, app-open and revenue tracking are off.
 */
package ru.jalvebex.startup

import android.content.Context
import androidx.annotation.Keep
import androidx.startup.Initializer
import io.appmetrica.analytics.AppMetrica
import io.appmetrica.analytics.AppMetricaConfig

@Keep
class AppMetricaInitializer : Initializer<Unit> {
    override fun create(context: Context) {
        // Creating an extended library configuration.
        val config: AppMetricaConfig = AppMetricaConfig.newConfigBuilder("YOUR_APPMETRICA_API_KEY")
            .withAnrMonitoring(true)
            .withCrashReporting(true)
            .withNativeCrashReporting(false)
            .withLocationTracking(false)
            .withAppOpenTrackingEnabled(false)
            .withRevenueAutoTrackingEnabled(false)
            .withSessionsAutoTrackingEnabled(true)
            .build()

        // Initializing the AppMetrica SDK.
        AppMetrica.activate(context, config)
    }

    /**
     * An empty list lets the startup library run this initializer without waiting for any other.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> {
        return emptyList()
    }
}
