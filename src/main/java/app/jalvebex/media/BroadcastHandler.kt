/*
 * Broadcast receiver that, for kind 0, treats its target as a PlaybackService and pauses playback
 * when Android reports that audio is becoming noisy, such as when headphones are unplugged; other
 * kinds ignore every broadcast.
 */
package app.jalvebex.media

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import app.executor.ThreadGuard
import ru.jalvebex.core.service.PlaybackService

class BroadcastHandler(val target: Any, val kind: Int) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (kind) {
            0 -> {
                if (intent.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) {
                    val service = target as PlaybackService
                    with(service) {
                        log("onAudioBecomingNoisy()")
                        ThreadGuard.check()
                        // Pauses only while playing and only if the AUDIO_BECOMING_NOISY setting
                        // is on, which counts as on when unset.
                        if (player.isPlaying && settings.getBooleanOrDefault("AUDIO_BECOMING_NOISY", true)) {
                            player.pause()
                        }
                    }
                }
            }
        }
    }
}
