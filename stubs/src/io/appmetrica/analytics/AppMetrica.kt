// Stand-in for the AppMetrica SDK (io.appmetrica.analytics), which no registry here serves:
// activate() and reportEvent() only record what they get in this process; nothing is sent (no
// network).
package io.appmetrica.analytics

import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList

object AppMetrica {
    /** The configuration of the last activate() call, or null before the first. */
    @Volatile
    var activatedConfig: AppMetricaConfig? = null
        private set

    /** The events reported so far, as (name, attributes). */
    val reportedEvents: MutableList<Pair<String, Map<String, Any?>?>> = CopyOnWriteArrayList()

    @JvmStatic
    fun activate(context: Context, config: AppMetricaConfig) {
        activatedConfig = config
    }

    @JvmStatic
    fun reportEvent(eventName: String, attributes: Map<String, Any?>?) {
        reportedEvents.add(eventName to attributes)
    }
}
