package app.player

import androidx.media3.extractor.DefaultExtractorsFactory

import androidx.media3.exoplayer.source.ProgressiveMediaSource

import androidx.media3.exoplayer.source.DefaultMediaSourceFactory

import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource

/**
 * Builds one factory per kind. 0 is the HTTP-backed progressive base, 1 wraps it for HLS, and any
 * other value wraps it with the default extractors. Kinds 1 and 2 read owner.progressiveSourceFactory, so they build
 * the base factory first.
 */
class SourceFactoryProvider(private val owner: PlayerAdapter, private val kind: Int) : () -> Any {
    override fun invoke(): Any {
        when (kind) {
            0 -> {
                val factory = DefaultHttpDataSource.Factory()
                factory.setUserAgent(owner.userAgent)
                factory.setAllowCrossProtocolRedirects(true)
                return DefaultDataSource.Factory(owner.context, factory)
            }
            1 -> {
                // The HLS source module is not in the build: DefaultMediaSourceFactory picks HLS
                // when it is on the class path and plays other playlists' streams progressively.
                val factory = DefaultMediaSourceFactory(owner.progressiveSourceFactory.value as DataSource.Factory)
                val policy = owner.errorPolicy
                // The policy is passed explicitly: the factory no longer replaces null by a
                // default policy.
                factory.setLoadErrorHandlingPolicy(policy)
                return factory
            }
            else -> {
                val factory = ProgressiveMediaSource.Factory(owner.progressiveSourceFactory.value as DataSource.Factory, DefaultExtractorsFactory())
                val policy = owner.errorPolicy
                factory.setLoadErrorHandlingPolicy(policy)
                return factory
            }
        }
    }
}
