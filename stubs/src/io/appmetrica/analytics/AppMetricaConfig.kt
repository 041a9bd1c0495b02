// Stand-in for the AppMetrica SDK (io.appmetrica.analytics), which no registry here serves: it
// only holds the settings the app passes; nothing leaves the process (no network).
package io.appmetrica.analytics

class AppMetricaConfig private constructor(builder: Builder) {
    val apiKey: String = builder.apiKey
    val anrMonitoring: Boolean = builder.anrMonitoring
    val crashReporting: Boolean = builder.crashReporting
    val nativeCrashReporting: Boolean = builder.nativeCrashReporting
    val locationTracking: Boolean = builder.locationTracking
    val appOpenTrackingEnabled: Boolean = builder.appOpenTrackingEnabled
    val revenueAutoTrackingEnabled: Boolean = builder.revenueAutoTrackingEnabled
    val sessionsAutoTrackingEnabled: Boolean = builder.sessionsAutoTrackingEnabled

    class Builder internal constructor(internal val apiKey: String) {
        internal var anrMonitoring = false
        internal var crashReporting = true
        internal var nativeCrashReporting = true
        internal var locationTracking = false
        internal var appOpenTrackingEnabled = true
        internal var revenueAutoTrackingEnabled = true
        internal var sessionsAutoTrackingEnabled = true

        fun withAnrMonitoring(enabled: Boolean) = apply { anrMonitoring = enabled }
        fun withCrashReporting(enabled: Boolean) = apply { crashReporting = enabled }
        fun withNativeCrashReporting(enabled: Boolean) = apply { nativeCrashReporting = enabled }
        fun withLocationTracking(enabled: Boolean) = apply { locationTracking = enabled }
        fun withAppOpenTrackingEnabled(enabled: Boolean) = apply { appOpenTrackingEnabled = enabled }
        fun withRevenueAutoTrackingEnabled(enabled: Boolean) = apply { revenueAutoTrackingEnabled = enabled }
        fun withSessionsAutoTrackingEnabled(enabled: Boolean) = apply { sessionsAutoTrackingEnabled = enabled }
        fun build() = AppMetricaConfig(this)
    }

    companion object {
        @JvmStatic
        fun newConfigBuilder(apiKey: String) = Builder(apiKey)
    }
}
