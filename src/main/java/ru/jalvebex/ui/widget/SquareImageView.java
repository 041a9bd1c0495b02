/*
 * Extends the AppCompat image view and measures it with the height spec passed for both width and
 * height, so the width is constrained exactly as the height is.
 */
package ru.jalvebex.ui.widget;

import android.content.Context;
import androidx.appcompat.widget.AppCompatImageView;
import android.util.AttributeSet;

public class SquareImageView extends AppCompatImageView {

	public SquareImageView(Context context) {
		super(context);
	}

	public SquareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Both arguments are the height spec, so width measurement ignores the width the parent
		// offered.
		super.onMeasure(heightMeasureSpec, heightMeasureSpec);
	}

}
