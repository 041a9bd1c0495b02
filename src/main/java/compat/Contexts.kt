package compat

import android.content.Context
import androidx.core.content.ContextCompat

/** Context look-ups that work on every API level (ContextCompat). */
object Contexts {
    fun <T> systemService(context: Context, serviceClass: Class<T>): T? =
        ContextCompat.getSystemService(context, serviceClass)

    fun color(context: Context, id: Int): Int = ContextCompat.getColor(context, id)
}
