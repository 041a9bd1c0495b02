/*
 * Translates the engine's playback states into media-session state codes, so AutoActivity can
 * redraw its play/pause icon.
 */
package app.main

import android.support.v4.media.session.PlaybackStateCompat
import app.playback.PlaybackState
import io.reactivex.rxjava3.functions.Consumer
import ru.jalvebex.AutoActivity

/**
 * Passes playback states to AutoActivity's play/pause icon, in the media session's state codes.
 */
class PlaybackStateObserver(private val activity: AutoActivity) : Consumer<PlaybackState> {
    override fun accept(state: PlaybackState) {
        // The when is used as an expression over the enum, so it must stay exhaustive: a new
        // PlaybackState value will not compile until it gets a code here.
        activity.updatePlayPauseIcon(
            when (state) {
                // CONNECTING keeps its own code, although isActive counts it as active alongside
                // PLAYING.
                PlaybackState.CONNECTING -> PlaybackStateCompat.STATE_CONNECTING
                PlaybackState.PLAYING -> PlaybackStateCompat.STATE_PLAYING
                PlaybackState.PAUSED -> PlaybackStateCompat.STATE_PAUSED
                PlaybackState.NONE -> PlaybackStateCompat.STATE_NONE
            }
        )
    }
}
