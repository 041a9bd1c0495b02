/*
 * Hands back the given player's metadataChanges() stream, so it can be passed wherever a function
 * value is expected.
 */
package app.player

import io.reactivex.rxjava3.core.Observable

import player.state.StationContext

object MetadataChangesReference : (StreamPlayer) -> Observable<StationContext> {
    override fun invoke(player: StreamPlayer): Observable<StationContext> {
        return player.metadataChanges()
    }
}
