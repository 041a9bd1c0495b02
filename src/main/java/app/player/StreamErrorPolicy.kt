package app.player

import androidx.media3.common.C
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.datasource.HttpDataSource
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/**
 * Load-error policy of the stream: a radio stream is retried without limit, after (errorCount - 1)
 * seconds up to 5 s; errors that retrying will not fix end the load.
 */
class StreamErrorPolicy : DefaultLoadErrorHandlingPolicy(Int.MAX_VALUE) {

    override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
        if (isFatalLoadError(loadErrorInfo.exception)) return C.TIME_UNSET
        return super.getRetryDelayMsFor(loadErrorInfo)
    }

    // True for load errors that retrying will not fix: client errors, a few server errors, an
    // unknown host and TLS failures, anywhere in the cause chain.
    fun isFatalLoadError(e: Throwable?): Boolean {
        if (e == null) return false
        if (e is HttpDataSource.InvalidResponseCodeException) {
            val code = e.responseCode
            return code / 100 == 4 || code == 501 || code == 505 || code == 506 || code == 508 || code == 510 || code == 511
        }
        if (e is UnknownHostException || e is SSLException) return true
        return isFatalLoadError(e.cause)
    }

    // This walks the cause chain and returns true as soon as any link is an SSLException.
    fun isSslCause(e: Throwable?): Boolean {
        if (e == null) return false
        if (e is SSLException) return true
        return isSslCause(e.cause)
    }
}
