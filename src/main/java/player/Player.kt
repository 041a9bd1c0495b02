package player

/**
 * The playback engine as the service and the main screen name it.
 */
typealias Player = app.playback.PlaybackController
