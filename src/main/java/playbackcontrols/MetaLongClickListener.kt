/*
 * Long-click handler that copies the formatted metadata of the station context it was built with
 * to the clipboard, returning true to mark the long click as handled.
 */
package playbackcontrols

import android.view.View
import player.state.StationContext
import player.state.TrackMetaFormatter
import ru.jalvebex.ui.playback_controls.PlaybackControlsFragment

class MetaLongClickListener(
    val fragment: PlaybackControlsFragment,
    val meta: StationContext
) : View.OnLongClickListener {

    override fun onLongClick(view: View): Boolean {
        fragment.copyToClipboard(TrackMetaFormatter.formatMeta(meta))
        return true
    }
}
