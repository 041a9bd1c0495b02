package app.util

import android.view.View
import app.station2.TrackViewHolder as PlaybackHolder
import player.state.StationContext as StreamInfo
import ru.jalvebex.ui.playback_controls.PlaybackControlsFragment

class ClickListener(val kind: Int, val w: Any, val v: Any) : View.OnClickListener {

	override fun onClick(view: View) {
		when (kind) {
            1 -> {
                val b = w as PlaybackHolder
				val fragment = v as PlaybackControlsFragment
                val selectedStationIndex = b.bindingAdapterPosition
                // -1 means no bound position, so the click is ignored.
                if (selectedStationIndex != -1) {
                    val head = fragment.adapter.tracks[selectedStationIndex] as StreamInfo
					fragment.showSourcePicker(head)
				}
            }
            else -> {

				val b = w as PlaybackControlsFragment
				val streamInfo = v as StreamInfo
                	val mDisplayedInfo = b.streamInfo
				// Prefers the info already shown and falls back to the one captured with this
				// listener.
				b.showSourcePicker(mDisplayedInfo ?: streamInfo)
			}

        }
    }
}
