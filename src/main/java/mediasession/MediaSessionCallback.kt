/*
 * Wraps one MediaSessionCompat that lives from start() to release(). In between, each transport
 * command from a controller is passed straight to PlaybackCallback, and media button key events go
 * first to MediaButtonEventHandler.
 */
package mediasession

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.media.session.MediaSessionCompat
import android.view.KeyEvent
import app.playback.PlaybackCallback
import session.MediaButtonEventHandler

/**
 * PlaybackService's media session: start() opens it, and the commands of its controllers (the
 * notification, the lock screen, car head units, media buttons) go to the playback callback.
 */
class MediaSessionCallback(
    private val context: Context,
    private val playbackCallback: PlaybackCallback,
    private val mediaButtonEventHandler: MediaButtonEventHandler
) : MediaSessionCompat.Callback() {

    /**
     * Only start() sets this, so reading it, reading sessionToken or calling release() before
     * start() throws UninitializedPropertyAccessException.
     */
    lateinit var session: MediaSessionCompat
        private set

    val sessionToken: MediaSessionCompat.Token
        get() = session.sessionToken

    fun start() {
        session = MediaSessionCompat(context, "PlaybackService")
        session.setCallback(this)
        session.isActive = true
    }

    fun release() {
        session.isActive = false
        session.release()
    }

    override fun onPlay() = playbackCallback.play()

    override fun onPause() = playbackCallback.pause()

    override fun onStop() = playbackCallback.stop()

    override fun onSkipToNext() = playbackCallback.skipToNext()

    override fun onSkipToPrevious() = playbackCallback.skipToPrevious()

    /**
     * The command's extras are dropped, and the first argument is always null.
     */
    override fun onPlayFromMediaId(mediaId: String, extras: Bundle?) = playbackCallback.playFromMediaId(null, mediaId)

    override fun onPlayFromSearch(query: String, extras: Bundle?) = playbackCallback.playFromSearch(query)

    override fun onMediaButtonEvent(mediaButtonEvent: Intent): Boolean {
        @Suppress("DEPRECATION")
        val event = mediaButtonEvent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
        // A key event the handler consumes returns true and stops here. A missing key extra, or an
        // event the handler declines, falls back to the default handling, which maps media keys to
        // onPlay, onPause and the other callbacks.
        return (event != null && mediaButtonEventHandler.handle(event)) || super.onMediaButtonEvent(mediaButtonEvent)
    }
}
