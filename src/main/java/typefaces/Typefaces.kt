package typefaces

import android.content.Context
import android.graphics.Typeface
import app.player2.TypefaceCache

/** The asset font at [path], loaded once through [TypefaceCache]. */
fun Context.typeface(path: String): Typeface = TypefaceCache.loadTypeface(this, path)
