// Stand-in for the AppMetrica SDK (io.appmetrica.analytics), which no registry here serves: it
// takes what the app reports and sends nothing anywhere (no network).
package io.appmetrica.analytics

import android.content.Context

object AppMetrica {
    @JvmStatic
    fun activate(context: Context, config: AppMetricaConfig) {
    }

    @JvmStatic
    fun reportEvent(eventName: String, attributes: Map<String, Any?>?) {
    }
}
