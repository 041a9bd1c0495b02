package ru.jalvebex.ui.widget

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet

import l.AppCompatTextView

class MarqueeTextView(context: Context, attrs: AttributeSet) : AppCompatTextView(context, attrs) {
    init {
        setSingleLine()
        ellipsize = TextUtils.TruncateAt.END
        setHorizontallyScrolling(true)
        isHorizontalScrollBarEnabled = false
        isFocusable = true
        isFocusableInTouchMode = true
    }

    fun startMarquee() {
        // Setting ellipsize forces a relayout, so it is skipped when already MARQUEE.
        if (ellipsize != TextUtils.TruncateAt.MARQUEE) ellipsize = TextUtils.TruncateAt.MARQUEE
        // -1 repeats the marquee indefinitely
        marqueeRepeatLimit = -1
        // TextView scrolls a marquee only while selected or focused.
        isSelected = true
    }
}
