package ru.jalvebex.car

import app.db2.Station
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.kotlin.subscribeBy as rxSubscribeBy

/**
 * RxKotlin's subscribeBy in the form the car screen calls it: [defaults] is the mask of the
 * callbacks left to their defaults (1 onError, 2 onComplete), a missing onError goes to
 * RxJavaPlugins.
 */
internal fun <T : Any> subscribeBy(
    source: Observable<T>,
    onError: ((Throwable) -> Unit)?,
    onNext: (T) -> Any?,
    defaults: Int,
): Disposable =
    if (onError == null || defaults and 1 != 0) {
        source.rxSubscribeBy(onNext = { onNext(it) })
    } else {
        source.rxSubscribeBy(onError = onError, onNext = { onNext(it) })
    }

/** A station without a key: nothing is playing. */
internal fun Station.isEmpty(): Boolean = !hasKey()
