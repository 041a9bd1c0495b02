package app.secureprefs

import android.content.res.Resources

/**
 * The screen density shared by the views that size themselves in code. It starts as the
 * system's; screens that know their own display (TV, car mode) store theirs.
 */
object DensityHolder {
    @JvmField
    var density: Float = Resources.getSystem().displayMetrics.density

    // Rounds half away from zero, as the views that read density do.
    fun dpToPx(dp: Float): Int = (dp * density).let { if (it >= 0f) it + 0.5f else it - 0.5f }.toInt()

    // A bottom sheet's slide offset runs from -1 (hidden) through 0 (collapsed) to 1 (expanded);
    // this keeps the part from collapsed to expanded.
    fun scale(offset: Float): Float = offset.coerceIn(0f, 1f)

    // Keeps an index inside 0..max.
    fun clampIndex(index: Int, max: Int): Int = minOf(max, maxOf(index, 0))
}
