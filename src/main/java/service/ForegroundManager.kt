package service

import android.app.Notification
import android.app.Service
import androidx.core.app.ServiceCompat

/**
 * Moves PlaybackService into and out of the foreground and remembers which it is in.
 */
class ForegroundManager(private val service: Service) {

    var isForeground = false
        private set

    fun startForeground(id: Int, notification: Notification) {
        service.startForeground(id, notification)
        isForeground = true
    }

    // By default the notification goes with the foreground; a paused player keeps it.
    fun stopForeground(removeNotification: Boolean = true) {
        ServiceCompat.stopForeground(
            service,
            if (removeNotification) ServiceCompat.STOP_FOREGROUND_REMOVE else ServiceCompat.STOP_FOREGROUND_DETACH
        )
        isForeground = false
    }
}
