package app.station.edit

import android.content.Context
import app.info.Notification
import app.info.WidgetViewModel
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

/**
 * Receives the server notification ({"notification":{"id":..,"text":..}}) and posts it to the view
 * model unless the user dismissed that id before (the "notification" preferences file). Failures
 * and malformed answers keep the current value.
 */
class SizedCache(val viewModel: WidgetViewModel) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        e.printStackTrace()
    }

    override fun onResponse(call: Call, response: Response) {
        response.use {
            if (!it.isSuccessful) return
            val body = it.body ?: return
            try {
                val json = JSONObject(body.string()).getJSONObject("notification")
                val notification = Notification(json.getLong("id"), json.getString("text"))
                val prefs = viewModel.appContext.getSharedPreferences("notification", Context.MODE_PRIVATE)
                if (prefs.getBoolean(notification.id.toString(), true)) {
                    viewModel.state.postValue(notification)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }
}
