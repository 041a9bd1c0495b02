/*
 * Cross-fades between bitmaps by cycling through three stacked, full-size image views: each
 * setImageBitmap call fades the current child out and the next child in. The shared counter index
 * marks the shown child and advances by one per call. Because there are three children, the view
 * that is still fading out is not the one reused by the very next call. The duration value drives
 * both fades, and the outgoing fade is shortened in proportion to that view's remaining alpha.
 */
package ru.jalvebex.ui.widget

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import errors.ErrorHandler as Reporter
import kotlin.math.roundToLong

open class ImageViewSwitcher @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Position of the shown child; it stays in 0 until childCount because it is only ever assigned
     * a modulo result.
     */
    private var index = 0

    /**
     * Fade length in milliseconds; a negative value makes require throw IllegalArgumentException
     * and leaves the old value in place.
     */
    var duration: Long = 1200L
        set(value) {
            require(value >= 0L)
            field = value
        }

    init {
        repeat(3) {
            val view = AppCompatImageView(context).apply {
                visibility = View.GONE
            }

            addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        }
    }

    /**
     * Narrows the return type for the code below; the cast throws ClassCastException if a child
     * that is not an ImageView is ever added.
     */
    override fun getChildAt(index: Int): ImageView {
        return super.getChildAt(index) as ImageView
    }

    open fun setImageBitmap(bitmap: Bitmap?) {
        // Fade out the image that is shown now, in proportion to its remaining alpha
        val currentIndex = index % childCount
        val currentChild = getChildAt(currentIndex)
        if (currentChild.visibility == View.VISIBLE) {
            if (currentChild.alpha > 0F) {
                // For example, alpha 0.5 with duration 1200 gives a 600 ms fade, so a
                // half-finished fade-in leaves at the same rate instead of taking the full time.
                currentChild
                    .animate()
                    .alpha(0F)
                    .setDuration((currentChild.alpha * duration).roundToLong())
                    .withEndAction {
                        // Clearing the drawable after hiding drops this view's reference to its
                        // old bitmap.
                        currentChild.visibility = View.GONE
                        currentChild.setImageDrawable(null)
                    }
                    .start()
            } else {
                currentChild.visibility = View.GONE
                currentChild.setImageDrawable(null)
            }
        }

        // Fade in the new image on the next child
        val nextIndex = (index + 1) % childCount
        val nextChild = getChildAt(nextIndex)
        // A null bitmap only fades out the current image, but index still advances, so the next
        // call finds a GONE child and skips the fade-out.
        if (bitmap != null) {
            when {
                // Returning here skips the index update, yet the current child has already begun
                // fading out, so the widget can end up blank.
                bitmap.isRecycled -> {
                    Reporter()
                        .report(IllegalArgumentException("bitmap has been recycled"))
                    return
                }

                else           -> nextChild.setImageBitmap(bitmap)
            }

            // Resetting alpha makes the fade-in always start from fully transparent, even on a
            // child that was left part-way through an earlier animation.
            nextChild.alpha = 0F
            nextChild.visibility = View.VISIBLE
            nextChild
                .animate()
                .alpha(1F)
                .setDuration(duration)
                .start()
        }

        index = nextIndex
    }

    fun setScaleType(scaleType: ImageView.ScaleType) {
        for (i in 0 until childCount) {
            getChildAt(i).scaleType = scaleType
        }
    }
}
