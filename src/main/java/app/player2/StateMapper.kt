package app.player2

import app.playback.ControlBase
import app.playback.PlaybackState

/**
 * Function form of ControlBase.isActiveState, usable as a filter predicate.
 */
object StateMapper : (PlaybackState) -> Boolean {
    override fun invoke(it: PlaybackState): Boolean {
        return ControlBase.isActiveState(it)
    }

}
