/*
 * Handles a click to open the source picker in PlaybackControlsFragment, with kind choosing where
 * the arguments come from. For kind 1 it uses the track at the clicked row. For any other kind it
 * uses the fragment's current stream info, or the one given here when the fragment has none.
 */
package app.util

import android.view.View
import app.station2.TrackViewHolder
import player.state.StationContext as StreamInfo
import ru.jalvebex.ui.playback_controls.PlaybackControlsFragment

class ClickListener(val kind: Int, val first: Any, val second: Any) : View.OnClickListener {

	override fun onClick(view: View) {
		when (kind) {
            1 -> {
                val holder = first as TrackViewHolder
				val fragment = second as PlaybackControlsFragment
                val selectedStationIndex = holder.bindingAdapterPosition
                // -1 is RecyclerView's NO_POSITION, returned when the holder is not bound to an
                // adapter row. In that case the click is ignored.
                if (selectedStationIndex != -1) {
                    val head = fragment.adapter.tracks[selectedStationIndex]
					fragment.showSourcePicker(head)
				}
            }
            else -> {

				val fragment = first as PlaybackControlsFragment
				val streamInfo = second as StreamInfo
                	val mDisplayedInfo = fragment.streamInfo
				// The fragment's current stream info takes priority, and the streamInfo given at
				// construction is used only when that is null.
				fragment.showSourcePicker(mDisplayedInfo ?: streamInfo)
			}

        }
    }
}
