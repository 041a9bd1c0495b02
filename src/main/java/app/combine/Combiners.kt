package app.combine

import io.reactivex.rxjava3.functions.BiFunction

/**
 * Combiner functions for combineLatest.
 */
object Combiners {
    /** Pairs the latest values of two streams. */
    @JvmField
    val pair: BiFunction<Any, Any, Pair<Any, Any>> = BiFunction { first, second -> Pair(first, second) }
}
