package app.threads

import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * Background schedulers.
 */
object Workers {
    /** The computation pool, for short work off the main thread (debounce timers). */
    @JvmStatic
    val background: Scheduler
        get() = Schedulers.computation()
}
