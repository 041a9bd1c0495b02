package app.audio

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media.AudioAttributesCompat
import androidx.media.AudioFocusRequestCompat
import androidx.media.AudioManagerCompat
import errors.ErrorHandler
import io.reactivex.rxjava3.subjects.BehaviorSubject

/**
 * Holds the app's audio-focus request and the latest focus change. PlaybackController requests and
 * abandons the focus with focusedRef; the listener pushes the system's changes into state.
 */
class AudioFocusManager(val context: Context, val errorHandler: ErrorHandler) {

    // No focus is held until PlaybackController's request is granted.
    val state: BehaviorSubject<AudioFocusChange> = BehaviorSubject.createDefault(AudioFocusChange.LOSS)

    val focusSubject: BehaviorSubject<AudioFocusChange>
        get() = state

    val listener = AudioFocusListener(this)

    val focusedRef: Lazy<AudioFocusRequestCompat> = lazy(LazyThreadSafetyMode.NONE) {
        val attributes = AudioAttributesCompat.Builder()
            .setUsage(AudioAttributesCompat.USAGE_MEDIA)
            .setContentType(AudioAttributesCompat.CONTENT_TYPE_MUSIC)
            .build()
        AudioFocusRequestCompat.Builder(AudioManagerCompat.AUDIOFOCUS_GAIN)
            .setAudioAttributes(attributes)
            .setOnAudioFocusChangeListener(listener, Handler(Looper.getMainLooper()))
            .build()
    }
}

typealias AudioFocus = AudioFocusManager

typealias AudioFocusController = AudioFocusManager

typealias AudioHandler = AudioFocusManager
