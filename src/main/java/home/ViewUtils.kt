package home

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.player2.TypefaceCache
import ru.jalvebex.R

object ViewUtils {
    /** Sets the app's Roboto typeface on a shown dialog's title, message and buttons. */
    fun styleDialog(dialog: AlertDialog) {
        val typeface = TypefaceCache.getRobotoRegular(dialog.context)
        val ids = intArrayOf(androidx.appcompat.R.id.alertTitle, android.R.id.message)
        for (id in ids) {
            dialog.findViewById<TextView>(id)?.typeface = typeface
        }
        for (which in intArrayOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL)) {
            dialog.getButton(which)?.typeface = typeface
        }
    }

    /** The shadow view under the activity's app bar, or null when its layout has none. */
    fun findAppBarShadow(activity: Activity): View? = activity.findViewById(R.id.app_bar_shadow)
}
