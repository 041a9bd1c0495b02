/*
 * Leanback playback glue for the TV player's controls row. While the host is started, it follows
 * two streams on the main thread: the now-playing station state and the playback state. It keeps
 * the latest of each and redraws the title, subtitle, art, play/pause and the two custom buttons
 * from them. The quality and favourite buttons show their state through an index set in
 * refreshBitrate, and clicks on them go to the repository on the io scheduler. Transport calls
 * pass straight to playbackManager, and all subscriptions are dropped in onHostStop.
 */
package app.player2

import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.fragment.app.FragmentActivity
import androidx.leanback.media.PlaybackGlueHost
import androidx.leanback.widget.Action
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.PlaybackControlsRowPresenter
import androidx.leanback.widget.RowPresenter
import androidx.leanback.widget.SparseArrayObjectAdapter
import ui.presenter.SettingsAction
import app.db2.QualityOptions
import app.db2.StationRepository2
import app.playback.PlaybackCallback
import app.playback.PlaybackState
import app.secureprefs.SecurePreferences
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable as DisposableSet
import io.reactivex.rxjava3.kotlin.plusAssign
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers
import errors.ErrorHandler
import player.state.PlayerState
import player.state.StationStoreHolder
import player.state.TrackMetaFormatter
import ui.presenter.MixedCardPresenter
import androidx.leanback.media.PlaybackControlGlue
import ru.jalvebex.R

class PlayerSettingsRow(context: FragmentActivity,
                        private val settings: SecurePreferences,
                        private val errorHandler: ErrorHandler,
                        private val repository: StationRepository2,
                        private val nowPlaying: StationStoreHolder,
                        private val playbackManager: PlaybackCallback) : PlaybackControlGlue(context, intArrayOf(1)) {

    private val qualityAction = SettingsAction(context, 1)
    private val favoriteAction = SettingsAction(context, 2)
    private val disposables = DisposableSet()
    private val fallbackName = context.getString(R.string.tv_player_title)

    private var playbackInfo: PlayerState = PlayerState.EMPTY
    private var playbackState: PlaybackState = PlaybackState.NONE
    /**
     * Redraws the row, then sets each button's index; favourite shows 0 for a favourite station
     * and 1 otherwise. It does not redraw the buttons itself, so callers follow it with
     * notifyActionsChanged.
     */
    fun refreshBitrate() {
        notifyChanged()
        val idx = if(playbackInfo.station.favorite) 0 else 1
        favoriteAction.index = idx

        // With SINGLE_BITRATE on, which is the default, the quality button reflects the
        // PREFERRED_BITRATE setting for every station. With it off, the playing station's tag
        // decides. The index is the priority's ordinal.
        val priority = if(settings.getBooleanOrDefault("SINGLE_BITRATE", true)) {
            QualityOptions.getPriorityByName(settings.getStringOrDefault("PREFERRED_BITRATE", ""))
        } else {
            QualityOptions.getPriorityByName(playbackInfo.station.tag)
        }

        qualityAction.index = priority.ordinal
    }

    // Redraws the row: title, subtitle, art and the play/pause button.
    private fun notifyChanged() {
        onStateChanged()
        onMetadataChanged()
    }

    // Redraws the two setting buttons after their index changed.
    private fun notifyActionsChanged() {
        // Does nothing before the controls row exists or when its primary actions use another
        // adapter type.
        val actions = controlsRow?.primaryActionsAdapter as? SparseArrayObjectAdapter ?: return
        actions.notifyArrayItemRangeChanged(0, actions.size())
    }

    override fun onCreateControlsRowAndPresenter() {
        // The row's description shows the station and its track (MixedCardPresenter kind 0).
        if (playbackRowPresenter == null) {
            // Set before the super call so the base class keeps this presenter instead of building
            // its own; it is built only once.
            playbackRowPresenter = object : PlaybackControlsRowPresenter(MixedCardPresenter(0)) {
                override fun onBindRowViewHolder(vh: RowPresenter.ViewHolder, item: Any) {
                    super.onBindRowViewHolder(vh, item)
                    // Routes key events from the bound row to this glue; unbinding removes the
                    // link, so a recycled holder stops sending them.
                    vh.onKeyListener = this@PlayerSettingsRow
                }

                override fun onUnbindRowViewHolder(vh: RowPresenter.ViewHolder) {
                    super.onUnbindRowViewHolder(vh)
                    vh.onKeyListener = null
                }
            }
        }
        super.onCreateControlsRowAndPresenter()
    }

    override fun onAttachedToHost(host: PlaybackGlueHost) {
        super.onAttachedToHost(host)
        // The controls stay shown instead of fading out.
        isFadingEnabled = false
    }

    override fun onHostStart() {
        super.onHostStart()
        // Each station state stores the new info, recomputes both button indices and redraws them.
        // An error goes to errorHandler and ends that stream until the next onHostStart.
        disposables += nowPlaying.observeState()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = errorHandler::onError, onNext = {
                playbackInfo = it
                refreshBitrate()
                notifyActionsChanged()
            })
        // Each playback state change redraws the row, which updates play/pause through
        // isMediaPlaying.
        disposables += playbackManager.observeState()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = errorHandler::onError, onNext = {
                playbackState = it
                notifyChanged()
            })
    }

    override fun onHostStop() {
        // clear disposes the subscriptions, including any favourite or quality request still
        // running, but keeps the set usable for the next onHostStart.
        disposables.clear()
        super.onHostStop()
    }

    override fun onCreatePrimaryActions(adapter: SparseArrayObjectAdapter) {
        adapter.set(ACTION_CUSTOM_LEFT_FIRST, qualityAction)
        adapter.set(ACTION_CUSTOM_RIGHT_FIRST, favoriteAction)
    }

    override fun onCreateSecondaryActions(adapter: ArrayObjectAdapter) {
    }

    override fun onActionClicked(action: Action) {
        val station = playbackInfo.station
        when (action) {
            // Toggles the playing station's favourite flag, shown at once and then saved.
            favoriteAction -> if (station.hasKey()) {
                // The station object held in playbackInfo is flipped before the save. If
                // toggleFavorite fails, the error is only reported and the flag stays flipped on
                // screen.
                station.favorite = !station.favorite
                refreshBitrate()
                notifyActionsChanged()
                disposables += repository.toggleFavorite(station.key)
                    .subscribeOn(Schedulers.io())
                    .subscribeBy(onError = errorHandler::onError)
            }
            // Moves the playing station to its next stream quality and plays that.
            qualityAction -> if (station.hasKey()) {
                // The returned stream is played on the main thread once the repository delivers
                // it.
                disposables += repository.switchStreamQuality(station)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(onError = errorHandler::onError, onSuccess = { playbackManager.play(it) })
            }
            else -> super.onActionClicked(action)
        }
    }

    /**
     * Always true, so the controls show even before any station is known.
     */
    override fun hasValidMedia(): Boolean = true

    override fun isMediaPlaying(): Boolean = playbackState.isActive()

    override fun getMediaTitle(): CharSequence = playbackInfo.station.name ?: fallbackName

    override fun getMediaSubtitle(): CharSequence = TrackMetaFormatter.formatMeta(playbackInfo.meta)

    // A live stream: no duration and no position.
    override fun getMediaDuration(): Int = 0

    override fun getMediaArt(): Drawable? = playbackInfo.artwork.bitmap()?.let { BitmapDrawable(context.resources, it) }

    // Skip to previous, play/pause and skip to next.
    override fun getSupportedActions(): Long = (ACTION_SKIP_TO_PREVIOUS or ACTION_PLAY_PAUSE or ACTION_SKIP_TO_NEXT).toLong()

    override fun getCurrentSpeedId(): Int = if (isMediaPlaying) PLAYBACK_SPEED_NORMAL else PLAYBACK_SPEED_PAUSED

    override fun getCurrentPosition(): Int = 0

    /**
     * The requested speed is ignored; playback simply resumes.
     */
    override fun play(speed: Int) = playbackManager.play()

    override fun pause() = playbackManager.pause()

    override fun next() = playbackManager.skipToNext()

    override fun previous() = playbackManager.skipToPrevious()
}
