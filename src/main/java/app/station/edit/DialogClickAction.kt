/*
 * Answers a dialog click through a PlaybackControlsFragment passed as target: it either launches
 * an external viewer for a picked stream URL or copies text to the clipboard.
 */
package app.station.edit

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import player.state.UrlEntry
import ru.jalvebex.R
import ru.jalvebex.ui.playback_controls.PlaybackControlsFragment

/**
 * Kind 1 opens the i-th URL in the list. Any other kind copies payload to the clipboard.
 */
class DialogClickAction(
    private val kind: Int,
    private val target: Any,
    private val payload: Any,
) : DialogInterface.OnClickListener {

    override fun onClick(
        di: DialogInterface,
        i: Int,
    ) {
        when (kind) {
            1 -> {
                val fragment = target as PlaybackControlsFragment
                // The clicked index i picks the entry, so the payload list must be in the same
                // order as the dialog's items; an index past its end throws.
                val url = (payload as List<UrlEntry>)[i].url
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))

                // If no installed activity can handle the VIEW intent, the click has no effect.
                if (intent.resolveActivity(fragment.requireContext().packageManager) != null) {
                    // From KitKat on, the intent starts directly; on older releases it is wrapped
                    // in a chooser titled with the play-with string.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        fragment.startActivity(intent)
                    } else {
                        fragment.startActivity(Intent.createChooser(intent, fragment.getString(R.string.mfn_stream_info_play_with)))
                    }
                }
            }

            else -> {
                val fragment = target as PlaybackControlsFragment
                val info = payload as String
                fragment.copyToClipboard(info)
            }
        }
    }
}
