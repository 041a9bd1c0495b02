/*
 * Forwards control calls to an ExoPlayer and turns its listener callbacks into Rx streams.
 * Callbacks arrive through Player.Listener and are mapped to StationContext, PlaybackState or
 * Throwable values. These are pushed into subjects that metadataChanges, playbackStateChanges and
 * errors expose. The player field starts null, and reset, release and setVolume skip it while it
 * is null. Callbacks only arrive once this adapter is added as the player's listener, which this
 * class never does itself; reset and release remove it.
 */
package app.player

import android.content.Context

import errors.ErrorHandler

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.PublishSubject

import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.extractor.metadata.icy.IcyInfo

import app.playback.PlaybackState

import app.types.UserAgentProvider
import player.state.StationContext
import player.state.TrackMetaFormatter

import okhttp3.OkHttpClient

/**
 * Adapts an ExoPlayer to StreamPlayer, and turns its listener callbacks into Rx streams.
 */
class PlayerAdapter(
    val context: Context,
    val userAgent: String,
    userAgentProvider: UserAgentProvider,
    httpClient: OkHttpClient,
    val errorReporter: ErrorHandler
) : StreamPlayer, Player.Listener {

    /**
     * Shared by the kind 1 and kind 2 factories as their load-error policy, and asked by
     * onPlayerError whether a cause is SSL-related.
     */
    val errorPolicy: StreamErrorPolicy = StreamErrorPolicy()
    /**
     * Kind 0 yields the HTTP-backed DataSource.Factory that kinds 1 and 2 wrap.
     * LazyThreadSafetyMode.NONE does no locking, so these three should be first read from one
     * thread.
     */
    val progressiveSourceFactory: Lazy<Any> = lazy(LazyThreadSafetyMode.NONE, SourceFactoryProvider(this, 0))
    val defaultSourceFactory: Lazy<Any> = lazy(LazyThreadSafetyMode.NONE, SourceFactoryProvider(this, 2))
    val hlsSourceFactory: Lazy<Any> = lazy(LazyThreadSafetyMode.NONE, SourceFactoryProvider(this, 1))

    // The names PlaybackController reads the factories by: plain streams and .m3u playlists.
    @Suppress("UNCHECKED_CAST")
    val sourceFactory: Lazy<MediaSource.Factory>
        get() = defaultSourceFactory as Lazy<MediaSource.Factory>
    /**
     * The casts are unchecked: sourceFactory above resolves to kind 2's
     * ProgressiveMediaSource.Factory, and this one to kind 1's DefaultMediaSourceFactory.
     */
    @Suppress("UNCHECKED_CAST")
    val playlistSourceFactory: Lazy<MediaSource.Factory>
        get() = hlsSourceFactory as Lazy<MediaSource.Factory>

    var player: ExoPlayer? = null
    private val metadataSubject: PublishSubject<StationContext> = PublishSubject.create()
    /**
     * Starts at NONE and replays the latest state to each new subscriber. Late subscribers to the
     * metadata subject see only later tracks.
     */
    private val playbackStateSubject: BehaviorSubject<PlaybackState> = BehaviorSubject.createDefault(PlaybackState.NONE)
    // Player errors, for PlayerSession.errors().
    private val errorSubject: PublishSubject<Throwable> = PublishSubject.create()

    val state: BehaviorSubject<PlaybackState>
        get() = playbackStateSubject

    // Pauses, detaches and stops the player, then removes its media items.
    override fun reset() {
        // Each step checks player on its own, so with player null, reset only emits the empty
        // track.
        player?.let {
            it.pause()
        }
        // Detached after stopping, so the stop's idle state reaches this adapter's state stream
        // and the clear callback below does not.
        player?.let {
            it.stop()
        }
        player?.let {
            it.removeListener(this)
        }
        player?.let {
            it.clearMediaItems()
        }
        metadataSubject.onNext(TrackMetaFormatter.EMPTY_META)
    }

    // Detaches and releases the player.
    fun release() {
        player?.let {
            it.removeListener(this)
        }
        player?.let {
            it.release()
        }
        // From here on, reset and setVolume do nothing until a new player is assigned.
        player = null
        metadataSubject.onNext(TrackMetaFormatter.EMPTY_META)
    }

    override fun setVolume(volume: Float) {
        player?.let {
            // 1.5 becomes 1.0: the player clamps the volume into 0..1.
            it.volume = volume
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        val cause = error.cause
        // SSL-caused errors skip the reporter but still reach errors() subscribers.
        if (!errorPolicy.isSslCause(cause)) {
            errorReporter.onError(error)
        }
        errorSubject.onNext(error)
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        this.playbackStateSubject.onNext(
            when(playbackState) {
                Player.STATE_BUFFERING -> PlaybackState.CONNECTING
                Player.STATE_READY -> PlaybackState.PLAYING
                // For example, a stream that ends (STATE_ENDED) shows as PAUSED, the same as idle;
                // any other int throws inside the listener callback.
                Player.STATE_IDLE, Player.STATE_ENDED -> PlaybackState.PAUSED
                else -> throw IllegalArgumentException("state=$playbackState")
            }
        )
    }

    override fun stop() {
        reset()
    }

    override fun metadataChanges(): Observable<StationContext> {
        // Drops consecutive values equal by StationContext.equals, such as the same ICY title sent
        // twice, or a second EMPTY_META from reset.
        return this.metadataSubject.distinctUntilChanged()
    }

    override fun playbackStateChanges(): Observable<PlaybackState> {
        return this.playbackStateSubject.distinctUntilChanged()
    }

    fun errors(): Observable<Throwable> {
        // Not deduplicated, so every player error is emitted, repeats included.
        return this.errorSubject
    }

    override fun onMetadata(metadata: Metadata) {
        // The first ICY entry decides; its title is split into "artist - title"
        val entry = (0 until metadata.length()).map(metadata::get).find { it is IcyInfo } as IcyInfo?
        val musicMetadata = if (entry == null) {
            TrackMetaFormatter.EMPTY_META
        } else {
            // A missing title counts as blank and yields EMPTY_META.
            val text = entry.title ?: ""
            if (text.isBlank()) {
                TrackMetaFormatter.EMPTY_META
            } else {
                // For example, "Band - Song - Live" gives artist "Band" and title "Song - Live",
                // while " - Song" has a blank artist part, so the whole text becomes the title.
                val artistTitle = text.split(" - ", limit = 2)
                if (artistTitle.size == 2 && !artistTitle[0].isBlank() && !artistTitle[1].isBlank()) {
                    StationContext(title = artistTitle[1], artist = artistTitle[0])
                } else {
                    StationContext(title = text)
                }
            }
        }
        this.metadataSubject.onNext(musicMetadata)
    }
}
