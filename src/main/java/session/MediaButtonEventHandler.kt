package session

import android.view.KeyEvent
import app.playback.PlaybackCallback

/**
 * Runs the media-button presses (headset, car, keyboard) as playback commands. Returns false for a
 * key it does not handle; only the key press counts.
 */
class MediaButtonEventHandler(private val playbackCallback: PlaybackCallback) {

    fun handle(event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN) return false
        when (event.keyCode) {
            KeyEvent.KEYCODE_MEDIA_PLAY -> playbackCallback.play()
            KeyEvent.KEYCODE_MEDIA_PAUSE -> playbackCallback.pause()
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_HEADSETHOOK -> playbackCallback.toggle()
            KeyEvent.KEYCODE_MEDIA_STOP -> playbackCallback.stop()
            KeyEvent.KEYCODE_MEDIA_NEXT -> playbackCallback.skipToNext()
            KeyEvent.KEYCODE_MEDIA_PREVIOUS -> playbackCallback.skipToPrevious()
            else -> return false
        }
        return true
    }
}
