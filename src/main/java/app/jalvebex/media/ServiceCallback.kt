/*
 * Callback bound to a PlaybackService whose kind picks the reaction: kind 0 turns off sync
 * scheduling for an Int 0, kind 1 sends the /recent screen for a Station, other kinds send the /
 * screen for a list. Each branch casts first, so a wrongly typed value throws ClassCastException.
 */
package app.jalvebex.media

import ru.jalvebex.core.service.PlaybackService
import app.db2.Station
import tasks.SyncScheduler

class ServiceCallback(val service: PlaybackService, val kind: Int) : Function1<Any?, Unit> {
    override fun invoke(value: Any?) {
        when (kind) {
            0 -> {
                // The cast admits null, which then fails the == 0 test, so only a non-null 0
                // disables sync.
                val backupPendingAuthorization = value as Int?
                if (backupPendingAuthorization == 0) {
                    with(service) {
                        SyncScheduler.setSyncEnabled(applicationContext, false)
                    }
                }
            }
            1 -> {
                val k = value as Station
                with(service) {
                    with(analytics) {
                        sendScreen("/recent")
                    }
                }
            }
            else -> {
                val k = value as List<*>
                with(service) {
                    with(analytics) {
                        sendScreen("/")
                    }
                }
            }
        }
    }
}
