package app.station.edit

import android.view.View
import android.view.ViewGroup
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

/**
 * The main screen's horizontal insets (SwitchAdapter kind 13): the content is padded and the
 * banner's margins set to the side insets; top and bottom stay as they are.
 */
class MainInsetsListener(val fragment: MainFragment) : OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val insetsInfo = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        val content = fragment.contentView
        content.setPadding(insetsInfo.left, content.paddingTop, insetsInfo.right, content.paddingBottom)
        val notificationView = fragment.notificationView
        (notificationView.layoutParams as ViewGroup.MarginLayoutParams).apply {
            leftMargin = insetsInfo.left
            rightMargin = insetsInfo.right
            notificationView.layoutParams = this
        }
        return insets
    }
}
