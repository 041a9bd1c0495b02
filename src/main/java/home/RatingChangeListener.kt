package home

import android.content.DialogInterface
import android.view.View
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import app.ui.ClickDispatcher
import jalvebex.ui.RatingShareListener
import ru.jalvebex.JalvebexActivity

/**
 * The rate prompt's stars: a pick shows its face above the stars and enables the positive button,
 * which opens the store page for 4 and 5 stars and a feedback e-mail below that. The dialog
 * closes after the button's action.
 */
class RatingChangeListener(
    val dialog: AlertDialog,
    val ratingView: RatingBar,
    val smile: TextView,
    val activity: JalvebexActivity,
    val context: ContextThemeWrapper
) : RatingBar.OnRatingBarChangeListener {

    override fun onRatingChanged(ratingBar: RatingBar, rating: Float, fromUser: Boolean) {
        val stars = Math.round(rating)
        smile.text = FACES[(stars - 1).coerceIn(0, FACES.size - 1)]
        val button = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        button.isEnabled = stars > 0
        val action: View.OnClickListener = if (stars >= 4) {
            ClickDispatcher(activity, 3)
        } else {
            RatingShareListener(activity, rating, context)
        }
        button.setOnClickListener { view ->
            action.onClick(view)
            dialog.dismiss()
        }
    }

    companion object {
        val FACES = arrayOf("\uD83D\uDE1E", "\uD83D\uDE41", "\uD83D\uDE10", "\uD83D\uDE42", "\uD83D\uDE0D")
    }
}
