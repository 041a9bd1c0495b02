package app.util

import android.graphics.Color
import android.os.Build
import android.view.Window
import androidx.annotation.RequiresApi

/**
 * System bar helpers of the car screen (edge-to-edge drawing).
 */
object SystemBars {

    /** A fully transparent status bar, so the screen shows through it. */
    @JvmStatic
    fun setTransparentStatusBar(window: Window) {
        window.statusBarColor = Color.TRANSPARENT
    }

    /** Android 10+ would otherwise lay a scrim behind the status bar. */
    @JvmStatic
    @RequiresApi(Build.VERSION_CODES.Q)
    fun disableStatusBarContrast(window: Window) {
        window.isStatusBarContrastEnforced = false
    }

    @JvmStatic
    @RequiresApi(Build.VERSION_CODES.Q)
    fun disableNavigationBarContrast(window: Window) {
        window.isNavigationBarContrastEnforced = false
    }
}
