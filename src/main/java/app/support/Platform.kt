package app.support

import android.os.Looper
import android.view.Window
import androidx.core.view.WindowCompat

/**
 * Small platform helpers of the car screen.
 */
object Platform {

    /** Lets the window draw behind the system bars when [decorFits] is false. */
    @JvmStatic
    fun setDecorFitsSystemWindows(window: Window, decorFits: Boolean) =
        WindowCompat.setDecorFitsSystemWindows(window, decorFits)

    /** Throws unless called on the main thread. */
    @JvmStatic
    fun checkMainThread() {
        check(Looper.myLooper() == Looper.getMainLooper()) { "Must be called on the main thread" }
    }
}
