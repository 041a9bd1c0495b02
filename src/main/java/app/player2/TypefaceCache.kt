/*
 * Keeps one Typeface per asset path for the whole process: the first request reads the asset, and
 * later ones return the stored instance. get, load and getRobotoRegular all go through
 * loadTypeface.
 */
package app.player2

import android.content.Context
import android.graphics.Typeface
import androidx.collection.ArrayMap as SizedMap

object TypefaceCache {
    private val typefaces = SizedMap<String, Typeface>(16)

    fun loadTypeface(context: Context, path: String): Typeface {
        // Restricted contexts get the default typeface without caching it, so a later unrestricted
        // call still loads the asset.
        if (context.isRestricted) {
            return Typeface.DEFAULT
        }

        val cached = typefaces[path]
        if (cached != null) {
            return cached
        }

        val typeface = try {
            Typeface.createFromAsset(context.assets, path)
        } catch (e: Throwable) {
            // A missing or unreadable asset falls back to the default, which is then cached, so
            // that path is never retried.
            Typeface.DEFAULT
        }

        typefaces[path] = typeface
        return typeface
    }

    fun get(context: Context, path: String): Typeface = loadTypeface(context, path)

    fun load(context: Context, path: String): Typeface = loadTypeface(context, path)

    fun get(context: Context): Typeface = getRobotoRegular(context)

    @JvmStatic
    fun getRobotoRegular(context: Context): Typeface {
        return loadTypeface(context, "fonts/Roboto-Regular.ttf")
    }
}
