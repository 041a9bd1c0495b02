package app.info

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.x_2
import errors.ErrorHandler
import repository.Repository

@Suppress("UNUSED")
class WidgetViewModel(context: Context, private val repository: Repository, errorHandler: ErrorHandler) : ViewModel() {

    /**
     * Keeps the application context so the view model holds no activity.
     */
    val appContext = context.applicationContext
    val state = x_2<CurrentInfo>()
}
