package app.window

import android.graphics.Color
import android.view.Window

/**
 * Navigation bar styling of the car screen.
 */
object NavigationBars {

    /** A transparent navigation bar with light icons (the car screen is always dark). */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun styleNavigationBar(window: Window) {
        window.navigationBarColor = Color.TRANSPARENT
        val decorView = window.decorView
        decorView.systemUiVisibility =
            decorView.systemUiVisibility and android.view.View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
    }
}
