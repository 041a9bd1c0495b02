package jalvebex.ui

import android.content.Context
import android.os.Build
import android.app.UiModeManager
import app.common.singletonList
import app.compat.SystemServices
import app.net.Url
import app.secureprefs.SecurePreferences
import app.types.UserAgentProvider

class AppEnvironment(val context: Context, val preferences: SecurePreferences): UserAgentProvider
{
    override fun getUserAgent(): String
    {
        val builder = StringBuilder("radioapp.android")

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

    val isTv: Boolean by lazy {
        val manager = SystemServices.get(context, UiModeManager::class.java) as UiModeManager?
        manager != null && manager.currentModeType == 4
    }

    val apiUrl by lazy {
        if (useHttps) Url.parse("https://api.radioapp.example") else Url.parse("http://api.radioapp.example")
    }

    val stationsUrl by lazy {
        val builder = Url.parse("https://radioapp.example").newBuilder()
        builder.scheme(if (useHttps) "https" else "http")
        builder.addPathSegment("stations_mobile.json")
        singletonList(builder.build())
    }

    val siteUrl by lazy {
        if (useHttps) Url.parse("https://radioapp.example") else Url.parse("http://radioapp.example")
    }

    val useHttps: Boolean = Build.VERSION.SDK_INT >= 26

}
