/*
 * Mirrors a lifecycle into the host's started flag: ON_START sets it true, ON_STOP sets it false,
 * and every other event leaves it as it was.
 */
package app.lifecycle

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import playback.PlaybackHost

class StartStopObserver(val owner: PlaybackHost) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        val host = owner
        if (event == Lifecycle.Event.ON_START) {
            host.started = true
        } else if (event == Lifecycle.Event.ON_STOP) {
            host.started = false
        }
    }
}
