package app.station.edit

import app.jalvebex.media.ValueConverter
import app.station.ChannelTask
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * The lookup runs on the io scheduler. Any error turns into an empty string, so the returned
 * Single never fails.
 */
class PathToStreamLambda : (String) -> Single<String> {
    // Only paths with a scheme are resolved; anything else yields an empty result
    override fun invoke(path: String): Single<String> = when {
        (path.isNotEmpty() && path.contains("://")) -> Single.fromCallable(ChannelTask(path, 1))
            .subscribeOn(Schedulers.io())
            .map(ValueConverter(19, false))
            .onErrorReturnItem("")
        else -> Single.just("")
    }
}
