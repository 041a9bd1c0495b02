/*
 * Hands back the given player's playbackStateChanges() stream, so it can be passed wherever a
 * function value is expected.
 */
package app.player

import io.reactivex.rxjava3.core.Observable

import app.playback.PlaybackState

object PlaybackStateChangesReference : (StreamPlayer) -> Observable<PlaybackState> {
    override fun invoke(player: StreamPlayer): Observable<PlaybackState> {
        return player.playbackStateChanges()
    }
}
