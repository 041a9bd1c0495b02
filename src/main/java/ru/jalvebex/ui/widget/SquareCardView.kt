/*
 * A CardView that keeps its content area square. An exact width wins first and an exact height
 * second, and padding is added on top of the square side. If neither dimension is exact, normal
 * measurement applies. The card is built with compat padding on, corner overlap prevention off and
 * a fixed background colour.
 */
package ru.jalvebex.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat as ContextColors
import ru.jalvebex.R

class SquareCardView(context: Context, attributeSet: AttributeSet?) :
  CardView(context, attributeSet, 0) {

  // Keeps the content area square along whichever dimension is exact; padding is added on top
  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    val modeWidth  = View.MeasureSpec.getMode(widthMeasureSpec)
    val modeHeight = View.MeasureSpec.getMode(heightMeasureSpec)

    when {
      modeWidth  == View.MeasureSpec.EXACTLY -> {
        // Example: an exact width of 300 with 10 of padding on each side gives a 280 content side,
        // so the height is 280 + 10 + 10 = 300.
        val sizeWidth = View.MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        val sizeHeight = sizeWidth + paddingTop + paddingBottom
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(sizeHeight, View.MeasureSpec.EXACTLY))
      }

      // Reached only when the width is not exact; the same sum is applied from height to width.
      modeHeight == View.MeasureSpec.EXACTLY -> {
        val sizeHeight = View.MeasureSpec.getSize(heightMeasureSpec) - paddingTop - paddingBottom
        val sizeWidth = sizeHeight + paddingLeft + paddingRight
        super.onMeasure(View.MeasureSpec.makeMeasureSpec(sizeWidth, View.MeasureSpec.EXACTLY), heightMeasureSpec)
      }

      else -> super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
  }

  init {
    useCompatPadding      = true
    preventCornerOverlap  = false
    setCardBackgroundColor(ContextColors.getColor(context, R.color.square_card_background))
  }
}
