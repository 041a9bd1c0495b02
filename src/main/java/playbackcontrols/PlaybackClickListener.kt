/*
 * Handles clicks on the playback controls, choosing what to do from the action code it was built
 * with. Codes 0, 1, 4 and 5 call the fragment's controller, 2 changes stream quality, 3 opens a
 * menu for the current station, and any other code expands or collapses the activity's bottom
 * sheet. Every case reads its state from the fragment at click time, so one listener class serves
 * all of these buttons.
 */
package playbackcontrols

import android.view.View
import app.db2.QualityOptions
import app.playback.PlaybackController
import androidx.core.os.bundleOf
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import app.station.edit.StationMenuArguments
import app.station.edit.StationMenuFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import ru.jalvebex.JalvebexActivity
import ru.jalvebex.ui.playback_controls.PlaybackControlsFragment

class PlaybackClickListener(
    val fragment: PlaybackControlsFragment,
    val action: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (action) {
            // The previous and next buttons skip; the control and menu buttons toggle playback.
            0 -> (fragment.controller as PlaybackController).skipToPrevious()

            1 -> (fragment.controller as PlaybackController).skipToNext()

            // requireNotNull throws IllegalArgumentException when no track is current.
            // SINGLE_BITRATE counts as on when unset; then quality is a single preference: the
            // stored id is advanced to the option after it, saved, playback is restarted and the
            // label refreshed.
            2 -> {
                val station = requireNotNull(fragment.currentTrack)
                val singleBitrateEnabled = fragment.preferences.getBooleanOrDefault("SINGLE_BITRATE", true)
                if (singleBitrateEnabled) {
                    val next = QualityOptions.fromId(
                        fragment.preferences.getStringOrDefault("PREFERRED_BITRATE", "")
                    ).next()
                    // A null id on the next option is stored as an empty string.
                    fragment.preferences.putString("PREFERRED_BITRATE", next.id ?: "")
                    (fragment.controller as PlaybackController).play()
                    fragment.updateBitrateLabel(station)
                } else {
                    // Switches the station to its next available quality and plays it; results are
                    // delivered on the main thread.
                    val disposables = fragment.disposables
                    val source = fragment.playerViewModel.value
                        .switchStreamQuality(station)
                        .subscribeOn(Schedulers.io())
                    // Failures in the quality switch go to StackTracePrinter instead of reaching
                    // the player.
                    disposables.add(
                        source.observeOn(AndroidSchedulers.mainThread())
                            .subscribe({ fragment.controller.play(it) }, { StackTracePrinter(it) })
                    )
                }
            }

            3 -> {
                val station = fragment.currentTrack
                // With no current track the click does nothing. Null name, logo and url reach the
                // menu as empty strings; the arguments travel under the bundle key "arguments" and
                // the menu is shown as a child of the fragment with the tag StationMenuFragment.
                if (station != null) {
                    val arguments = StationMenuArguments(
                        station.id,
                        station.name ?: "",
                        station.logo ?: "",
                        station.url ?: "",
                        station.favorite
                    )
                    val manager = fragment.childFragmentManager
                    val menu = StationMenuFragment()
                    menu.arguments = bundleOf(Pair("arguments", arguments))
                    menu.show(manager, "StationMenuFragment")
                }
            }

            4 -> (fragment.controller as PlaybackController).toggle()

            5 -> (fragment.controller as PlaybackController).toggle()

            else -> {
                // Any other action toggles the bottom sheet; the cast fails if the host is not an
                // JalvebexActivity.
                val activity = fragment.requireActivity() as JalvebexActivity
                val sheet = activity.bottomSheetBehavior
                val state = sheet.state
                // Only the two settled states switch, so a click while the sheet is dragging,
                // settling or hidden leaves it unchanged. Expanding hides the sheet's shadow and
                // collapsing shows it again.
                if (state == BottomSheetBehavior.STATE_COLLAPSED) {
                    sheet.setState(BottomSheetBehavior.STATE_EXPANDED)
                    activity.hideBottomSheetShadow()
                } else if (state == BottomSheetBehavior.STATE_EXPANDED) {
                    sheet.setState(BottomSheetBehavior.STATE_COLLAPSED)
                    activity.showBottomSheetShadow()
                }
            }
        }
    }
}
