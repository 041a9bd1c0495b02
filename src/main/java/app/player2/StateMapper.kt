package app.player2

import app.playback.PlaybackState

/**
 * Function form of PlaybackState.isActive, usable as a filter predicate.
 */
object StateMapper : (PlaybackState) -> Boolean {
    override fun invoke(it: PlaybackState): Boolean {
        return it.isActive()
    }

}
