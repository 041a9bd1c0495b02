package app.station.edit

import app.station.ChannelTask
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.Callable

/**
 * The lookup runs on the io scheduler. Any error turns into an empty string, so the returned
 * Single never fails.
 */
@Suppress("UNCHECKED_CAST")
class PathToStreamLambda : (String) -> Single<String> {
    // Only paths with a scheme are resolved; anything else yields an empty result
    override fun invoke(path: String): Single<String> = when {
        (path.isNotEmpty() && path.contains("://")) -> Single.fromCallable(ChannelTask(path, 1) as Callable<Map<String, List<String>>>)
            .subscribeOn(Schedulers.io())
            // The stream's name: the first non-empty ICY-NAME header; an absent header gives "".
            .map { headers -> headers["ICY-NAME"]?.first { it.isNotEmpty() } ?: "" }
            .onErrorReturnItem("")
        else -> Single.just("")
    }
}
