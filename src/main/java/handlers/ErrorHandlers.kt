package handlers

import android.util.Log
import io.reactivex.rxjava3.functions.Consumer

/**
 * Error consumers of AutoActivity's streams: a failed stream is logged and the screen keeps what
 * it shows.
 */
object ErrorHandlers {
    @JvmField
    val NOW_PLAYING_ERROR: Consumer<Throwable> = Consumer { Log.e("AutoActivity", "Now playing stream failed", it) }

    @JvmField
    val PLAYBACK_STATE_ERROR: Consumer<Throwable> = Consumer { Log.e("AutoActivity", "Playback state stream failed", it) }
}
