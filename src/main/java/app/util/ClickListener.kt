package app.util

import android.view.View
import app.playback.PlaybackHolder
import app.stream.StreamInfo
import ru.jalvebex.ui.playback_controls.PlaybackControlsFragment

class ClickListener(val kind: Int, val w: Any, val v: Any) : View.OnClickListener {

	override fun onClick(view: View) {
		when (kind) {
			// Runs the wrapped listener first, then dismisses the bar.
			0 -> {
				val b = w as ActionBottomBar
				val onClickListener = v as View.OnClickListener
				onClickListener.onClick(view)
                b.dispatchDismiss(1)
            }
            1 -> {
                val b = w as PlaybackHolder
				val fragment = v as PlaybackControlsFragment
                val selectedStationIndex = b.bindingPosition()
                // -1 means no bound position, so the click is ignored.
                if (selectedStationIndex != -1) {
                    val head = fragment.adapter.items[selectedStationIndex] as StreamInfo
					fragment.playbackControlsView(head)
				}
            }
            else -> {

				val b = w as PlaybackControlsFragment
				val streamInfo = v as StreamInfo
                	val mDisplayedInfo = b.streamInfo
				// Prefers the info already shown and falls back to the one captured with this
				// listener.
				b.playbackControlsView(mDisplayedInfo ?: streamInfo)
			}

        }
    }
}
