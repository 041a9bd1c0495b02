/*
 * ViewModel holding the application context, an HTTP client and an observable, nullable
 * Notification.
 */
package app.info

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.MutableLiveData
import errors.ErrorHandler
import okhttp3.OkHttpClient

@Suppress("UNUSED")
class WidgetViewModel(context: Context, val httpClient: OkHttpClient, errorHandler: ErrorHandler) : ViewModel() {

    /**
     * The application context outlives any Activity that created this model.
     */
    val appContext = context.applicationContext
    val state = MutableLiveData<Notification?>()
}
