package logging

import android.content.Context
import android.util.Log

/**
 * The app's debug log. Each line goes to the platform log under its tag at debug level. The
 * context is the application's; the platform log needs nothing from it.
 */
class Logger(context: Context) {
    fun log(tag: String, message: String) {
        Log.d(tag, message)
    }
}
