/*
 * Rejects any edit unless the whole resulting text parses as an Int no greater than maxValue.
 */
package app.input

import android.text.InputFilter
import android.text.Spanned

class MaxValueInputFilter(private val maxValue: Int) : InputFilter {
    override fun filter(
        source: CharSequence, start: Int, end: Int,
        dest: Spanned, dstart: Int, dend: Int
    ): CharSequence? {
        return try {
            val input = StringBuilder(dest)
                .replace(dstart, dend, source.subSequence(start, end).toString())
                .toString()

            // Returning null keeps the edit and "" discards it, as happens for empty or
            // Int-overflowing text.
            if (input.toInt() <= maxValue) null else ""
        } catch (ignored: NumberFormatException) {
            ""
        }
    }
}
