package callbacks

import io.reactivex.rxjava3.functions.Action
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.internal.functions.Functions

/**
 * The default Rx callbacks for a subscription that gives no handlers of its own: errors go to
 * RxJavaPlugins as "not implemented", completion does nothing.
 */
object Callbacks {
    @JvmField
    val ON_ERROR: Consumer<Throwable> = Functions.ON_ERROR_MISSING

    @JvmField
    val EMPTY_ACTION: Action = Functions.EMPTY_ACTION
}
