/*
 * Wraps a receiver and an integer kind in one object that works both as a one-argument function
 * and as an Rx Consumer. accept forwards to invoke. invoke picks a branch by kind, casts the
 * receiver and argument, and then does one of these: plays a Station, swaps the skip icons, draws
 * rounded cover art, pushes a value to an Observer, or reports a Throwable.
 */
package app.station.edit

import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.functions.Consumer
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import app.info.CurrentInfo
import errors.ErrorHandler
import app.db2.Station
import player.state.Artwork
import app.playback.PlaybackCallback
import app.playback.PlaybackState
import ru.jalvebex.R
import ru.jalvebex.ui.playback_controls.PlaybackControlsFragment

// Callable references bound to a receiver; kind selects the referenced member.
internal class DispatchReference private constructor(
    private val kind: Int,
    private val receiver: Any,
) : (Any) -> Any, Consumer<Any> {
    constructor(receiver: PlaybackControlsFragment, kind: Int) : this(kind, receiver)
    /**
     * A PlaybackCallback receiver always gets kind 4, so invoke plays the Station it is given.
     */
    constructor(receiver: PlaybackCallback) : this(4, receiver)
    constructor(receiver: Any, kind: Int) : this(kind, receiver)
    constructor(receiver: ErrorHandler, kind: Int) : this(kind, receiver)
    constructor(receiver: Observer<Any>, kind: Int) : this(kind, receiver)

    // As an Rx Consumer (the sheet's subscriptions).
    override fun accept(t: Any) {
        // The Unit result of invoke is dropped here.
        invoke(t)
    }

    /**
     * Returns Unit. Any kind without its own branch falls to the error branch.
     */
    override fun invoke(p1: Any): Any {
        // If the receiver or argument has the wrong type for the chosen branch, the cast throws
        // ClassCastException.
        when (kind) {
            4 -> (receiver as PlaybackCallback).play((p1 as Station))
            5 -> (receiver as PlaybackControlsFragment).apply {
                val playbackState = p1 as PlaybackState
                // An active state shows the normal skip icons, and any other state shows the idle
                // ones; a null button is left alone.
                if (playbackState.isActive()) {
                    previousButton?.setImageResource(R.drawable.sheet_skip_previous)
                    nextButton?.setImageResource(R.drawable.sheet_skip_next)
                } else {
                    previousButton?.setImageResource(R.drawable.sheet_skip_previous_idle)
                    nextButton?.setImageResource(R.drawable.sheet_skip_next_idle)
                }
            }
            6 -> {
                val bm = (p1 as Artwork).bitmap()
                val iv = (receiver as PlaybackControlsFragment).playbackControlsView.coverImage
                // With no cover view there is nothing to draw, so the call ends early.
                if (iv == null) {
                    return Unit
                }
                if (bm != null) {
                    val roundDrawable = RoundedBitmapDrawableFactory.create(iv.resources, bm)
                    // The radius scales with bitmap width: a 112-pixel-wide bitmap gets 112 * 3 /
                    // 56 = 6 pixels.
                    roundDrawable.cornerRadius = bm.width * 3.0f / 56.0f
                    iv.setImageDrawable(roundDrawable)
                } else {
                    iv.setImageDrawable(null)
                }
            }
            7 -> (receiver as PlaybackCallback).play((p1 as Station))
            12 -> (receiver as Observer<Any>).onNext((p1 as CurrentInfo))
            14 -> {
                (receiver as Observer<Any>).onNext((p1 as List<Station>))
            }
            else -> (receiver as ErrorHandler).onError((p1 as Throwable))
        }
        return Unit
    }
}
