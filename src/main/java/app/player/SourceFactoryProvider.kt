package app.player

import D1.h_2

import app.tasks.T_2

import com.google.android.exoplayer2.source.hls.HlsMediaSource.Factory

import q2.l_2
import q2.t_2
import q2.v_2

/**
 * Builds one factory per kind. 0 is the HTTP-backed progressive base, 1 wraps it for HLS, and any
 * other value wraps it with h_2. Kinds 1 and 2 read owner.progressiveSourceFactory, so they build
 * the base factory first.
 */
class SourceFactoryProvider(private val owner: PlayerAdapter, private val kind: Int) : () -> Any {
    override fun invoke(): Any {
        when (kind) {
            0 -> {
                val factory = v_2() // HTTP data source factory with the user agent
                factory.b = owner.userAgent
                factory.e = true
                return t_2(owner.context, factory)
            }
            1 -> {
                val factory = Factory(owner.progressiveSourceFactory.value as l_2) // HlsMediaSource.Factory factory
                val policy = owner.errorPolicy
                // The text passed with the policy says null is no longer replaced by a default
                // policy, so errorPolicy is passed explicitly.
                r2.a_2.g(policy, "MediaSource.Factory#setLoadErrorHandlingPolicy no longer handles null by instantiating a new DefaultLoadErrorHandlingPolicy. Explicitly construct and pass an instance in order to retain the old behavior.")
                factory.g = policy
                return factory
            }
            else -> {
                val factory = T_2(owner.progressiveSourceFactory.value as l_2, h_2())
                val policy = owner.errorPolicy
                r2.a_2.g(policy, "MediaSource.Factory#setLoadErrorHandlingPolicy no longer handles null by instantiating a new DefaultLoadErrorHandlingPolicy. Explicitly construct and pass an instance in order to retain the old behavior.")
                factory.d = policy
                return factory
            }
        }
    }
}
