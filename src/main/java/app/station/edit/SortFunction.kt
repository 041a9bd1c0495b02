package app.station.edit

import android.view.View
import app.info.Notification

/** Shows the server notification's text in the banner (kind 6), or hides the banner for none. */
class SortFunction(val fragment: MainFragment, val kind: Int) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        val notification = value as Notification?
        if (notification == null) {
            fragment.notificationView.visibility = View.GONE
        } else {
            fragment.notificationTextView.text = notification.text
            fragment.notificationView.visibility = View.VISIBLE
        }
    }
}
