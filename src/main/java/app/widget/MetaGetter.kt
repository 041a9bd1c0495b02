package app.widget

import app.playback.PlaybackState

/**
 * Returns a Boolean: whether the PlaybackState is active (connecting or playing).
 */
object MetaGetter {

    fun get(receiver: Any?): Any? {
        return (receiver as PlaybackState).isActive()
    }
}
