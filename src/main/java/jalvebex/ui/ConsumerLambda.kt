package jalvebex.ui

import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.functions.Consumer

/**
 * An Rx Consumer over [target]: kind 12 pushes each value into the subject [target]; the other
 * kinds pass it to the function [target].
 */
class ConsumerLambda(val target: Any, val kind: Int = 0) : Consumer<Any> {
    @Suppress("UNCHECKED_CAST")
    override fun accept(value: Any) {
        if (kind == 12) {
            (target as Observer<Any?>).onNext(value)
        } else {
            (target as (Any?) -> Any?).invoke(value)
        }
    }
}
