package insets

import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.appbar.AppBarLayout
import layout.SheetInsets
import ru.jalvebex.JalvebexActivity

/**
 * Window insets of the main screen (kind 1): the app bar is padded below the status bar, and the
 * navigation bar's height becomes the sheet insets' base height, so content and sheet stay clear
 * of it.
 */
class InsetsHandler(val kind: Int, val appBar: AppBarLayout, val activity: JalvebexActivity) : OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        appBar.setPadding(appBar.paddingLeft, bars.top, appBar.paddingRight, appBar.paddingBottom)
        val sheetInsets = activity.shadowState.value as SheetInsets
        sheetInsets.baseHeight.onNext(bars.bottom)
        sheetInsets.bottomOffset.onNext(Math.max(requireNotNull(sheetInsets.peekHeight.value), bars.bottom))
        return insets
    }
}
