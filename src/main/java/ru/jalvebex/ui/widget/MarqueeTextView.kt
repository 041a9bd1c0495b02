package ru.jalvebex.ui.widget

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

class MarqueeTextView(context: Context, attrs: AttributeSet) : AppCompatTextView(context, attrs) {
    init {
        setSingleLine()
        ellipsize = TextUtils.TruncateAt.END
        setHorizontallyScrolling(true)
        isHorizontalScrollBarEnabled = false
        isFocusable = true
        isFocusableInTouchMode = true
    }

    // TextView of API 35 has a protected startMarquee()/stopMarquee() of its own; these replace them.
    public override fun startMarquee() {
        // Setting ellipsize forces a relayout, so it is skipped when already MARQUEE.
        if (ellipsize != TextUtils.TruncateAt.MARQUEE) ellipsize = TextUtils.TruncateAt.MARQUEE
        // -1 repeats the marquee indefinitely
        marqueeRepeatLimit = -1
        // TextView scrolls a marquee only while selected or focused.
        isSelected = true
    }

    public override fun stopMarquee() {
        // Unselected, TextView stops the marquee and shows the ellipsized text again.
        isSelected = false
    }

    /**
     * Scrolls the new text from its start: the running marquee is stopped, then started again.
     */
    fun restartMarquee() {
        stopMarquee()
        startMarquee()
    }
}
