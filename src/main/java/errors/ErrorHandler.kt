package errors

import android.util.Log

/**
 * Reports errors that the app survives (non-fatal).
 */
class ErrorHandler {

    fun log(error: Throwable) {
        Log.e("ErrorHandler", error.toString(), error)
    }

    fun onError(error: Throwable) = log(error)

    fun report(error: Throwable) = log(error)
}
