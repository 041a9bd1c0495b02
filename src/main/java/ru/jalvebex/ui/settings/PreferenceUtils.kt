package ru.jalvebex.ui.settings

import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import app.player2.TypefaceCache

/**
 * The settings rows' shared style: title and summary in the app's Roboto.
 */
object PreferenceUtils {
    @JvmStatic
    fun applyJalvebexStyle(preference: Preference, holder: PreferenceViewHolder?) {
        val typeface = TypefaceCache.getRobotoRegular(preference.context)
        (holder?.findViewById(android.R.id.title) as? TextView)?.typeface = typeface
        (holder?.findViewById(android.R.id.summary) as? TextView)?.typeface = typeface
    }
}
