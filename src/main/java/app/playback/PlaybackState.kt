package app.playback

/**
 * State of the playback engine as shown by the service, the session, the widget and the screens.
 */
enum class PlaybackState {
    NONE,
    CONNECTING,
    PLAYING,
    PAUSED;

    // CONNECTING counts as active, not only PLAYING.
    fun isActive(): Boolean = this == CONNECTING || this == PLAYING
}
