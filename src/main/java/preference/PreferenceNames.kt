package preference

import android.content.Context

object PreferenceNames {

    /**
     * The file of the default shared preferences, "<package>_preferences".
     */
    @JvmStatic
    fun defaultName(context: Context): String = context.packageName + "_preferences"
}
