package app.resources

import android.content.Context
import android.util.Log

/**
 * Callbacks that belong to the application [context]; [kind] picks which. Kind 1 is RxJava's
 * global error handler: an error no subscriber could take is logged instead of ending the app.
 */
class ContextCallback(val context: Context, val kind: Int) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        Log.w(context.packageName, "Undeliverable error", value as Throwable)
    }
}
