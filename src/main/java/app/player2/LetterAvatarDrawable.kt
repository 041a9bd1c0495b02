/*
 * Draws a station avatar: a tile filled with one of 18 palette colours chosen from the key's hash,
 * with rounded corners when cornerRadius is positive, and the capital initials of the name's words
 * centred on top. The constructor fixes the colour, the initials and the typeface. draw only reads
 * the current bounds, so the tile and the text scale to whatever size the caller sets. Alpha
 * applies to both paints, and colour filters are ignored.
 */
package app.player2

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.text.TextPaint
import kotlin.math.abs

class LetterAvatarDrawable(context: Context, name: String?, key: String, private val cornerRadius: Int) : Drawable() {
    private var fillPaint: Paint
    private var textPaint: TextPaint
    private val rectF: RectF
    private val initials: String

    override fun setAlpha(p0: Int) {
        fillPaint.alpha = p0
        textPaint.alpha = p0
    }

    override fun setColorFilter(p0: ColorFilter?) {
    }

    override fun getOpacity(): Int {
        // Rounded corners and alpha leave parts of the bounds see-through.
        return PixelFormat.TRANSLUCENT
    }

    /**
     * With zero intrinsic width and height the drawable has no natural size and fills only the
     * bounds it is given, as toBitmap(size, size) in LetterIconCallable does.
     */
    override fun getIntrinsicWidth(): Int {
        return 0
    }

    override fun getIntrinsicHeight(): Int {
        return 0
    }

    override fun draw(canvas: Canvas) {
        val bounds = bounds
        fillPaint.let {
            if (cornerRadius > 0) {
                rectF.set(bounds)
                canvas.drawRoundRect(rectF, cornerRadius.toFloat(), cornerRadius.toFloat(), it)
            } else {
                canvas.drawRect(bounds, it)
            }
        }
        if (initials.isNotEmpty()) {
            val height = bounds.height()
            textPaint.let {
                // Text size follows the tile: a tile 100 pixels tall gets 45-pixel text.
                it.textSize = height * 0.45f
                val xPos = bounds.left + bounds.width() / 2.0f
                // Centres the glyphs vertically. Ascent is negative, so with height 100, ascent
                // -40 and descent 10 the baseline sits at top + (100 - 10 + 40) / 2 = top + 65.
                val yPos = bounds.top + (height - it.descent() - it.ascent()) / 2.0f
                canvas.drawText(initials, xPos, yPos, it)
            }
        }
    }

    init {
        // Background colour is picked from the key's hash
        fillPaint = Paint().apply {
            isAntiAlias = true
            var size = key.hashCode()
            // hashCode can be negative, so the remainder lies in -17..17 and abs brings it to
            // 0..17. For example, a hash of -40 gives -4 and then index 4. Because the remainder
            // is taken before abs, Int.MIN_VALUE still gives an index in range.
            size = abs(size % 18)
            color = StationUtils.avatarColors[size % 18]
        }

        textPaint = TextPaint().apply {
            isAntiAlias = true
            textAlign = Paint.Align.CENTER
            color = 0xFF424242.toInt()
        }

        rectF = RectF()
        // Initials: first letter of every word of the name
        val str = name.orEmpty().trim()
        // Splits on runs of whitespace and keeps each word's capital initial, so "radio rock fm"
        // becomes "RRF". A null or blank name yields no words, and draw then skips the text.
        val mySplitString = str.split("\\s+".toRegex()).filter { it.isNotEmpty() }.map(CapitalizeFirstLetter)
        val name1 = mySplitString.joinToString("")
        initials = name1

        textPaint.typeface = TypefaceCache.loadTypeface(context, "fonts/Roboto-Light.ttf")
    }
}
