package app.widget

import kotlin.jvm.internal.k_2
import app.playback.ControlBase
import app.playback.PlaybackState

/**
 * Returns a Boolean: whether the PlaybackState is active according to ControlBase.
 */
object MetaGetter : k_2(1) {

    override fun get(receiver: Any?): Any? {
        return ControlBase.isActiveState(receiver as PlaybackState)
    }
}
