/*
 * Shows text on one line, cut off with an ellipsis at the end, until startMarquee turns that
 * cut-off into a marquee that scrolls the text without end.
 */
package ru.jalvebex.core.widget;

import android.content.Context;
import android.text.TextUtils.TruncateAt;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public final class MarqueeTextView extends AppCompatTextView {
   public MarqueeTextView(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.setSingleLine();
      this.setEllipsize(TruncateAt.END);
      // Lays the line out wider than the view, so the marquee has hidden text to scroll through.
      this.setHorizontallyScrolling(true);
      this.setHorizontalScrollBarEnabled(false);
      this.setFocusable(true);
      this.setFocusableInTouchMode(true);
   }

   // Switches to endless marquee scrolling; selection is required for the marquee to run.
   public final void startMarquee() {
      if (this.getEllipsize() != TruncateAt.MARQUEE) {
         this.setEllipsize(TruncateAt.MARQUEE);
      }

      this.setMarqueeRepeatLimit(-1);
      this.setSelected(true);
   }
}
