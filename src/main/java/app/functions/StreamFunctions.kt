package app.functions

import io.reactivex.rxjava3.functions.Action
import io.reactivex.rxjava3.functions.BiPredicate
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.internal.functions.Functions
import io.reactivex.rxjava3.internal.functions.ObjectHelper

/**
 * RxJava's shared stream functions, as the car screen names them.
 */
object StreamFunctions {
    /** Sends an error with no handler to RxJavaPlugins. */
    @JvmField
    val onErrorMissing: Consumer<Throwable> = Functions.ON_ERROR_MISSING

    @JvmField
    val emptyAction: Action = Functions.EMPTY_ACTION

    @JvmField
    val identity: Function<Any, Any> = Functions.identity()

    @JvmField
    val equality: BiPredicate<Any, Any> = ObjectHelper.equalsPredicate()
}
