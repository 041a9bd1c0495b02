package service

import android.content.Intent
import app.playback.PlaybackCallback

/**
 * Runs the playback commands that reach PlaybackService as intents (widget, notification,
 * PlaybackController's foreground start). Returns false for an action it does not know.
 */
class IntentHandler(private val playbackCallback: PlaybackCallback) {

    fun handle(intent: Intent): Boolean {
        when (intent.action) {
            // PlaybackController starts the service only to bring it into the foreground, which
            // onStartCommand has done by posting the notification.
            "ru.jalvebex.core.ACTION_START_FOREGROUND" -> Unit
            "ru.jalvebex.core.PLAY" -> playbackCallback.play()
            "ru.jalvebex.core.PAUSE" -> playbackCallback.pause()
            "ru.jalvebex.core.STOP" -> playbackCallback.stop()
            "ru.jalvebex.core.TOGGLE" -> {
                // With a media id (a widget's station), that station is toggled.
                val mediaId = intent.getStringExtra("ru.jalvebex.core.EXTRA_MEDIA_ID")
                if (mediaId != null) playbackCallback.toggle(mediaId) else playbackCallback.toggle()
            }
            "ru.jalvebex.core.SKIP_TO_NEXT" -> playbackCallback.skipToNext()
            "ru.jalvebex.core.SKIP_TO_PREVIOUS" -> playbackCallback.skipToPrevious()
            else -> return false
        }
        return true
    }
}
