package home

import android.view.View
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Calls [block] on every insets pass of [view] with the insets and the view's padding as it was
 * when this was set, so a block that adds insets to that padding never adds them twice.
 */
fun doOnApplyWindowInsets(view: View, block: (View, WindowInsetsCompat, Insets) -> Unit) {
    val initialPadding = Insets.of(view.paddingLeft, view.paddingTop, view.paddingRight, view.paddingBottom)
    ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
        block(v, insets, initialPadding)
        insets
    }
    if (ViewCompat.isAttachedToWindow(view)) {
        ViewCompat.requestApplyInsets(view)
    }
}
