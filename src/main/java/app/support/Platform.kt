package app.support

import android.os.Looper

/**
 * Small platform helpers of the car screen.
 */
object Platform {

    /** Throws unless called on the main thread. */
    @JvmStatic
    fun checkMainThread() {
        check(Looper.myLooper() == Looper.getMainLooper()) { "Must be called on the main thread" }
    }
}
