package app.station.edit

import android.content.Context
import android.view.View
import app.info.WidgetViewModel

/**
 * The banner's close button (ClickDispatcher kind 6): marks the shown notification's id dismissed
 * in the "notification" preferences file, so it is not shown again, and clears it.
 */
class NotificationCloseListener(val fragment: MainFragment) : View.OnClickListener {
    override fun onClick(view: View?) {
        val viewModel = fragment.viewModelLazy.value as WidgetViewModel
        val notification = viewModel.state.value
        if (notification != null) {
            val editor = viewModel.appContext.getSharedPreferences("notification", Context.MODE_PRIVATE).edit()
            editor.putBoolean(notification.id.toString(), false)
            editor.commit()
            viewModel.state.value = null
        }
    }
}
