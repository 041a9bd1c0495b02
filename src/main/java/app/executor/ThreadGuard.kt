package app.executor

import android.os.Looper

/**
 * Asserts that a call runs on the main thread.
 */
object ThreadGuard {
    @JvmStatic
    fun check() {
        check(Looper.myLooper() == Looper.getMainLooper()) { "Not on the main thread: ${Thread.currentThread().name}" }
    }
}
