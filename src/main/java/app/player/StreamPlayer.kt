/*
 * Player contract: reset, stop and volume commands, plus observable streams of station metadata
 * and of playback state.
 */
package app.player

import app.playback.PlaybackState
import io.reactivex.rxjava3.core.Observable
import player.state.StationContext

/**
 * A stream player as PlaybackController drives it.
 */
interface StreamPlayer {
    fun reset()
    fun stop()
    fun setVolume(volume: Float)
    fun metadataChanges(): Observable<StationContext>
    fun playbackStateChanges(): Observable<PlaybackState>
}
