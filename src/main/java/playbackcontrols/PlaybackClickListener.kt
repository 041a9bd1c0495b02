package playbackcontrols

import actions.NoOpActions
import adapters.ConsumerAdapter
import android.view.View
import app.db2.QualityOptions
import app.playback.PlaybackController
import app.secureprefs.DensityHolder
import jalvebex.ui.ConsumerLambda
import app.station.edit.StationMenuArguments
import app.station.edit.StationMenuFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import observers.CallbackObserver
import observers.ScheduledObserver
import ru.jalvebex.JalvebexActivity
import ru.jalvebex.ui.playback_controls.PlaybackControlsFragment
import schedulers.WorkSchedulers
import uithread.UiSchedulers

/**
 * One listener class serves several views; action selects the behaviour in onClick.
 */
class PlaybackClickListener(
    val fragment: PlaybackControlsFragment,
    val action: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (action) {
            // Actions 0 and 1 both toggle playback.
            0 -> (fragment.controller as PlaybackController).toggle()

            1 -> (fragment.controller as PlaybackController).toggle()

            2 -> {
                // Throws IllegalArgumentException if no track is current.
                val station = requireNotNull(fragment.currentTrack)
                // With the setting absent, single-bitrate mode is assumed.
                val singleBitrateEnabled = fragment.preferences.getBooleanOrDefault("SINGLE_BITRATE", true)
                if (singleBitrateEnabled) {
                    // Moves to the next quality option and restarts playback so it takes effect.
                    val next = QualityOptions.fromId(
                        fragment.preferences.getStringOrDefault("PREFERRED_BITRATE", "")
                    ).next()
                    // A null id is stored as an empty string.
                    fragment.preferences.putString("PREFERRED_BITRATE", next.id ?: "")
                    (fragment.controller as PlaybackController).play()
                    fragment.updateBitrateLabel(station)
                } else {
                    val disposables = fragment.disposables
                    val source = fragment.playerViewModel.value
                        .switchStreamQuality(station)
                        .subscribeOn(WorkSchedulers.BACKGROUND)
                    val mainScheduler = UiSchedulers.main()
                    val observer = CallbackObserver(
                        ConsumerAdapter(ConsumerLambda(fragment.controller), 9),
                        StackTraceConsumer(),
                        NoOpActions.NONE
                    )
                    // Results are delivered on the main thread
                    try {
                        // A NullPointerException passes through unchanged; any other failure is
                        // rethrown as a NullPointerException with the original as its cause.
                        source.subscribe(ScheduledObserver(observer, mainScheduler, 0))
                    } catch (e: NullPointerException) {
                        throw e
                    } catch (e: Throwable) {
                        com.bumptech.glide.c.y(e)
                        val failure = NullPointerException("subscribeActual failed")
                        failure.initCause(e)
                        throw failure
                    }
                    // The observer is registered with the fragment's disposables only after
                    // subscribe returned normally.
                    com.bumptech.glide.c.u(disposables, observer)
                }
            }

            3 -> {
                // Without a current track the menu is not opened.
                val station = fragment.currentTrack
                if (station != null) {
                    // Null text fields are passed as empty strings.
                    val arguments = StationMenuArguments(
                        station.id,
                        station.name ?: "",
                        station.description ?: "",
                        station.imageUrl ?: "",
                        station.favorite
                    )
                    val manager = fragment.t()
                    val menu = StationMenuFragment()
                    menu.a0(DensityHolder.bundleOf(Pair("arguments", arguments)))
                    menu.h0(manager, "StationMenuFragment")
                }
            }

            4 -> (fragment.controller as PlaybackController).skipToNext()

            5 -> (fragment.controller as PlaybackController).skipToPrevious()

            else -> {
                // Any other action toggles the bottom sheet; the cast fails if the host is not an
                // JalvebexActivity.
                val activity = fragment.V() as JalvebexActivity
                val sheet = activity.bottomSheetBehavior
                val state = sheet.L
                // Only the collapsed and expanded states are toggled; dragging, settling or hidden
                // states are left unchanged.
                if (state == BottomSheetBehavior.STATE_COLLAPSED) {
                    sheet.I(BottomSheetBehavior.STATE_EXPANDED)
                    activity.hideBottomSheetShadow()
                } else if (state == BottomSheetBehavior.STATE_EXPANDED) {
                    sheet.I(BottomSheetBehavior.STATE_COLLAPSED)
                    activity.showBottomSheetShadow()
                }
            }
        }
    }
}
