/*
 * Builds a leanback multi-action whose id, labels and drawables depend on kind. Any kind other
 * than 1 gives the favourite button. The current index picks which label and drawable are shown.
 */
package ui.presenter

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import androidx.leanback.widget.PlaybackControlsRow
import ru.jalvebex.R

/**
 * The TV playback row's two setting buttons: kind 1 the stream quality (index = QualityOptions
 * ordinal), kind 2 the favourite flag (index 0 favourite, 1 not).
 */
class SettingsAction(context: Context, kind: Int) :
    PlaybackControlsRow.MultiAction(if (kind == 1) R.id.tv_action_quality else R.id.tv_action_favorite) {

    init {
        if (kind == 1) {
            val icon = ContextCompat.getDrawable(context, R.drawable.tv_quality)
            setLabels(arrayOf(
                context.getString(R.string.bitrate_low),
                context.getString(R.string.bitrate_medium),
                context.getString(R.string.bitrate_high),
                context.getString(R.string.bitrate_unknown),
            ))
            setDrawables(arrayOf<Drawable?>(icon, icon, icon, icon))
            // Starts at index 2, the third label. All four states share one icon, so only the
            // label changes.
            index = 2
        } else {
            setDrawables(arrayOf(
                ContextCompat.getDrawable(context, R.drawable.tv_favorite),
                ContextCompat.getDrawable(context, R.drawable.tv_favorite_outline),
            ))
            setLabels(arrayOf(context.getString(R.string.tv_favorite_remove), context.getString(R.string.tv_favorite_add)))
            // Starts at 1, the outline icon with the add label. Index 0 pairs the filled icon with
            // the remove label.
            index = 1
        }
    }
}
