package app.main.core

import android.widget.TextView
import androidx.core.content.ContextCompat

object ViewExtensions {
    /** Sets the text colour from a colour resource. */
    @JvmStatic
    fun setTextColorRes(view: TextView, colorRes: Int) {
        view.setTextColor(ContextCompat.getColor(view.context, colorRes))
    }
}
