package app.player

import androidx.media3.extractor.DefaultExtractorsFactory as h_2

import androidx.media3.exoplayer.source.ProgressiveMediaSource.Factory as T_2

import androidx.media3.exoplayer.source.DefaultMediaSourceFactory as Factory

import androidx.media3.datasource.DataSource.Factory as l_2
import androidx.media3.datasource.DefaultDataSource.Factory as t_2
import androidx.media3.datasource.DefaultHttpDataSource.Factory as v_2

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
                factory.setUserAgent(owner.userAgent)
                factory.setAllowCrossProtocolRedirects(true)
                return t_2(owner.context, factory)
            }
            1 -> {
                // The HLS source module is not in the build: DefaultMediaSourceFactory picks HLS
                // when it is on the class path and plays other playlists' streams progressively.
                val factory = Factory(owner.progressiveSourceFactory.value as l_2) // HlsMediaSource.Factory factory
                val policy = owner.errorPolicy
                // The policy is passed explicitly: the factory no longer replaces null by a
                // default policy.
                factory.setLoadErrorHandlingPolicy(policy)
                return factory
            }
            else -> {
                val factory = T_2(owner.progressiveSourceFactory.value as l_2, h_2())
                val policy = owner.errorPolicy
                factory.setLoadErrorHandlingPolicy(policy)
                return factory
            }
        }
    }
}
