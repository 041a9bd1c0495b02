package app.station.edit

import android.view.View
import com.google.android.material.appbar.AppBarLayout

/**
 * Moves [footer] (the player sheet) with the main app bar: as the bar scrolls up by n pixels, the
 * footer moves down by n, and it comes back with the bar.
 */
class AppBarOffsetListener(val footer: View, val kind: Int) : AppBarLayout.OnOffsetChangedListener {
    override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        footer.translationY = -verticalOffset.toFloat()
    }
}
