/*
 * Supplies the user agent and the server URLs the app talks to, chosen by device type, a stored
 * auto-mode flag, the API level and an optional base URL read from a system property at
 * construction. Each URL is lazy, so it is built on first read and then kept.
 */
package jalvebex.ui

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.app.UiModeManager
import androidx.core.content.ContextCompat
import java.util.Collections.singletonList
import okhttp3.HttpUrl.Companion.toHttpUrl
import app.secureprefs.SecurePreferences
import app.types.UserAgentProvider

class AppEnvironment(val context: Context, val preferences: SecurePreferences): UserAgentProvider
{
    override fun getUserAgent(): String
    {
        val builder = StringBuilder("radioapp.android")

        // TV takes precedence over AUTO_MODE; e.g. a phone with AUTO_MODE set yields
        // radioapp.android.auto.2.4.6, and one without it yields radioapp.android.2.4.6.
        if (isTv)
        {
            builder.append(".tv")
        }
        else if (preferences.getBooleanOrDefault("AUTO_MODE", false))
        {
            builder.append(".auto")
        }
        return builder.append(".2.4.6").toString()
    }

    // Computed once; a missing UiModeManager counts as not a TV.
    val isTv: Boolean by lazy {
        val manager = ContextCompat.getSystemService(context, UiModeManager::class.java)
        manager != null && manager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }

    /**
     * A stand-in server for the site and the API, set with the system property "jalvebex.baseUrl"
     * (e.g. -Djalvebex.baseUrl=http://127.0.0.1:8765); unset, the app uses its own servers.
     */
    val baseUrl: String? = System.getProperty("jalvebex.baseUrl")

    // A set baseUrl is used as given, scheme included; otherwise the scheme follows useHttps.
    val apiUrl by lazy {
        if (baseUrl != null) baseUrl.toHttpUrl()
        else if (useHttps) "https://api.radioapp.example".toHttpUrl() else "http://api.radioapp.example".toHttpUrl()
    }

    val stationsUrl by lazy {
        // With baseUrl set, its scheme is kept; otherwise the default host takes its scheme from
        // useHttps, and the JSON file name is appended as a path segment.
        val builder = (baseUrl ?: "https://radioapp.example").toHttpUrl().newBuilder()
        if (baseUrl == null) builder.scheme(if (useHttps) "https" else "http")
        builder.addPathSegment("stations_mobile.json")
        // Returned as a list with one element.
        singletonList(builder.build())
    }

    val siteUrl by lazy {
        if (baseUrl != null) baseUrl.toHttpUrl()
        else if (useHttps) "https://radioapp.example".toHttpUrl() else "http://radioapp.example".toHttpUrl()
    }

    // HTTPS only from API 26 up. It is set at construction, before any lazy URL can read it.
    val useHttps: Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

}
