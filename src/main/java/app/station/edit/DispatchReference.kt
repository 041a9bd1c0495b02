package app.station.edit

import B5.b_2
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import app.info.CurrentInfo
import app.info.QueueStore
import app.player2.PlayerSettingsRow
import errors.ErrorHandler
import app.db2.Station
import player.state.Artwork
import ru.jalvebex.core.model.NowPlaying
import app.playback.PlaybackCallback
import app.playback.PlaybackState
import ru.jalvebex.core.playback.isActiveState
import ru.jalvebex.ui.playback_controls.PlaybackControlsFragment

// Callable references bound to a receiver; kind selects the referenced member.
internal class DispatchReference private constructor(
    private val kind: Int,
    private val receiver: Any,
) : (Any) -> Any {
    constructor(receiver: MainBrowseFragment) : this(2, receiver)
    constructor(receiver: StationListFragment) : this(0, receiver)
    constructor(receiver: StationsGridFragment) : this(1, receiver)
    /**
     * The caller picks kind here. It must match a branch that casts the receiver to this type, or
     * invoke throws ClassCastException.
     */
    constructor(receiver: PlaybackControlsFragment, kind: Int) : this(kind, receiver)
    constructor(receiver: PlaybackCallback) : this(4, receiver)
    constructor(receiver: PlayerSettingsRow) : this(9, receiver)
    constructor(receiver: QueueStore) : this(13, receiver)
    constructor(receiver: Any, kind: Int) : this(kind, receiver)
    constructor(receiver: ErrorHandler, kind: Int) : this(kind, receiver)
    constructor(receiver: b_2, kind: Int) : this(kind, receiver)

    /**
     * Returns Unit for every kind except 13, which returns the stream it builds. Any kind without
     * its own branch falls to the error branch.
     */
    override fun invoke(p1: Any): Any {
        when (kind) {
            0 -> (receiver as StationListFragment).apply {
                val sortingEnabled = p1 as Boolean
                emptyView.setText(if (sortingEnabled) 2131951735 else 2131951736)
                if (sortingEnabled) {
                    sessionHolder.value.attach(recyclerView)
                } else {
                    // Passing null detaches the session from the list.
                    sessionHolder.value.attach(null)
                }
            }
            1 -> (receiver as StationsGridFragment).apply {
                adapter.setItems(p1 as List<Station>, null)
                updater.E(selection)
            }
            2 -> (receiver as MainBrowseFragment).apply {
                val list = p1 as List<Station>
                adapter.setItems(list, null)
                if (list.isEmpty()) {
                    // An empty list removes the row at index 1.
                    playbackAdapter.removeItems(1, 1)
                } else {
                    // The stations row is added only when missing, so repeated non-empty lists do
                    // not stack duplicate rows.
                    if (playbackAdapter.size() < 2) {
                        playbackAdapter.add(StationsRow(adapter))
                    }
                }
            }
            4 -> (receiver as PlaybackCallback).play((p1 as Station))
            5 -> (receiver as PlaybackControlsFragment).apply {
                val playbackState = p1 as PlaybackState
                if (isActiveState(playbackState)) {
                    previousButton?.setImageResource(2131230918)
                    nextButton?.setImageResource(2131230920)
                } else {
                    previousButton?.setImageResource(2131230922)
                    nextButton?.setImageResource(2131230924)
                }
            }
            6 -> {
                val bm = (p1 as Artwork).bitmap()
                val iv = (receiver as PlaybackControlsFragment).playbackControlsView.coverImage
                // With no cover view there is nothing to draw, so the artwork is dropped.
                if (iv == null) {
                    return Unit
                }
                if (bm != null) {
                    val roundDrawable = RoundedBitmapDrawableFactory.create(iv.resources, bm)
                    // Radius scales with bitmap width: a 56-pixel-wide cover gets a 3-pixel
                    // radius, a 112-pixel one gets 6.
                    roundDrawable.cornerRadius = bm.width * 3.0f / 56.0f
                    iv.setImageDrawable(roundDrawable)
                } else {
                    iv.setImageDrawable(null)
                }
            }
            // Same call as kind 4.
            7 -> (receiver as PlaybackCallback).play((p1 as Station))
            9 -> (receiver as PlayerSettingsRow).apply {
                playbackInfo = p1 as NowPlaying.State
                refreshBitrate()
            }
            12 -> (receiver as b_2).onNext((p1 as CurrentInfo))
            13 -> {
                val term = p1 as String
                val store = receiver as QueueStore
                // A non-empty term runs a search. An empty term falls back to the favorites-only
                // preference, default false.
                return if (term.isNotEmpty()) {
                    store.repository.searchStations(term).m(A5.f.c)
                } else {
                    store.preferences.observeBoolean("SHOW_FAVORITES_ONLY", false)
                        .m(A5.f.b)
                        .n(store::selectStations)
                }
            }
            14 -> {
                (receiver as b_2).onNext((p1 as List<Station>))
            }
            else -> (receiver as ErrorHandler).onError((p1 as Throwable))
        }
        return Unit
    }
}
