package app.widget

import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

/**
 * Pads the configuration screen's layout by the system bars at the left, right and bottom; the
 * toolbar handles the top.
 */
object SystemBarsPadding : OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        // System-bar insets become left, right and bottom padding. Top padding is always forced to
        // 0.
        insets.getInsets(WindowInsetsCompat.Type.systemBars()).apply {
            view.setPadding(left, 0, right, bottom)
        }

        // Returning CONSUMED keeps these insets from reaching child views.
        return WindowInsetsCompat.CONSUMED
    }
}
