// Stand-in for the AppMetrica SDK (io.appmetrica.analytics), which no registry here serves: the
// configuration builder that the app calls; the stand-in SDK reads none of it.
package io.appmetrica.analytics

class AppMetricaConfig private constructor() {
    class Builder internal constructor() {
        fun withAnrMonitoring(enabled: Boolean) = this
        fun withCrashReporting(enabled: Boolean) = this
        fun withNativeCrashReporting(enabled: Boolean) = this
        fun withLocationTracking(enabled: Boolean) = this
        fun withAppOpenTrackingEnabled(enabled: Boolean) = this
        fun withRevenueAutoTrackingEnabled(enabled: Boolean) = this
        fun withSessionsAutoTrackingEnabled(enabled: Boolean) = this
        fun build() = AppMetricaConfig()
    }

    companion object {
        @JvmStatic
        fun newConfigBuilder(apiKey: String) = Builder()
    }
}
