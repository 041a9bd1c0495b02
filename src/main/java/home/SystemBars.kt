package home

import android.os.Build
import android.view.WindowInsetsController
import androidx.annotation.RequiresApi

/** Light system bars (dark icons) on API 30+, set through the window's insets controller. */
@RequiresApi(Build.VERSION_CODES.R)
object SystemBars {
    private const val LIGHT_BARS =
        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS

    fun setLightBars(controller: WindowInsetsController) =
        controller.setSystemBarsAppearance(LIGHT_BARS, LIGHT_BARS)

    fun clearLightBars(controller: WindowInsetsController) =
        controller.setSystemBarsAppearance(0, LIGHT_BARS)
}
