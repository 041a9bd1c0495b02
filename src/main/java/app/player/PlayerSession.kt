package app.player

import android.content.Context
import errors.ErrorHandler
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import app.types.UserAgentProvider
import okhttp3.OkHttpClient
import player.state.StationContext

/**
 * The players of one playback session: one adapter for streams with metadata updates and one for
 * plain streams, built on first use by PlaybackController; activeAdapter is the one playing.
 */
class PlayerSession(
    val context: Context,
    val userAgentProvider: UserAgentProvider,
    val networkClient: OkHttpClient,
    private val metadataUserAgentSource: () -> String,
    private val plainUserAgentSource: () -> String,
    val errorReporter: ErrorHandler
) : StreamPlayer {

    var metadataAdapter: PlayerAdapter? = null
    var plainAdapter: PlayerAdapter? = null
    val activeAdapter: BehaviorSubject<PlayerAdapter> = BehaviorSubject.create()

    fun metadataUserAgent(): String = metadataUserAgentSource()

    fun plainUserAgent(): String = plainUserAgentSource()

    // Track info of whichever adapter is active.
    fun state(): Observable<StationContext> = metadataChanges()

    fun errors(): Observable<Throwable> = activeAdapter.switchMap { it.errors() }

    override fun metadataChanges(): Observable<StationContext> = activeAdapter.switchMap { it.metadataChanges() }

    override fun playbackStateChanges() = activeAdapter.switchMap { it.playbackStateChanges() }

    override fun reset() {
        activeAdapter.value?.reset()
    }

    override fun stop() {
        activeAdapter.value?.stop()
    }

    override fun setVolume(volume: Float) {
        activeAdapter.value?.setVolume(volume)
    }
}
