package app.car

import android.view.View
import android.view.WindowInsets

/**
 * The car screen draws behind the system bars: the top inset pads the content and the bottom
 * inset pads the bottom navigation (the controls), so nothing sits under a bar.
 */
class CarModeInsetsListener(private val bottomNavigation: View) : View.OnApplyWindowInsetsListener {
    private var basePadding = -1

    @Suppress("DEPRECATION")
    override fun onApplyWindowInsets(view: View, insets: WindowInsets): WindowInsets {
        if (basePadding < 0) basePadding = bottomNavigation.paddingBottom
        view.setPadding(insets.systemWindowInsetLeft, insets.systemWindowInsetTop, insets.systemWindowInsetRight, 0)
        bottomNavigation.setPadding(
            bottomNavigation.paddingLeft,
            bottomNavigation.paddingTop,
            bottomNavigation.paddingRight,
            basePadding + insets.systemWindowInsetBottom,
        )
        return insets
    }
}
