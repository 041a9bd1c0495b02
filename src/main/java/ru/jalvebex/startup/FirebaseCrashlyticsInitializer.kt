/*
 * Sets up Crashlytics at startup with a persistent user id and device details. The id is read from
 * default shared preferences or, on first run, generated and saved, so crash reports from one
 * install share it. Then the installer package name and the CPU ABIs are attached as custom keys.
 */
package ru.jalvebex.startup

import android.content.Context
import android.os.Build
import androidx.annotation.Keep
import androidx.startup.Initializer
import com.google.firebase.crashlytics.FirebaseCrashlytics
import androidx.preference.PreferenceManager
import java.util.UUID

@Keep
class FirebaseCrashlyticsInitializer : Initializer<FirebaseCrashlytics> {
    override fun dependencies(): List<Class<out Initializer<*>>> {
        return emptyList()
    }

    override fun create(context: Context): FirebaseCrashlytics {
        val builder = FirebaseCrashlytics.getInstance()
        var preferences =
            PreferenceManager.getDefaultSharedPreferences(context)
        var userId: String? = if (preferences.contains("user_id")) {
            preferences.getString("user_id", null)
        } else {
            null
        }

        if (userId == null) {
            // Removing the dashes turns the 36-character UUID into a 32-character hex id.
            userId = UUID.randomUUID().toString().replace("-", "")
            // commit() writes synchronously, so the id is stored before crash reporting gets it
            // below.
            preferences.edit().putString("user_id", userId).commit()
        }

        builder.setUserId(userId)

        // A null installer name is stored as an empty string rather than skipped.
        builder.setCustomKey("install_source", getInstallingPackageName(context) ?: "")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setCustomKey("supported_abis", Build.SUPPORTED_ABIS.joinToString())
        } else {
            builder.setCustomKey("cpu_abi", Build.CPU_ABI)
            builder.setCustomKey("cpu_abi2", Build.CPU_ABI2)
        }

        return builder
    }

    private fun getInstallingPackageName(context: Context): String? {
        val packageName = context.packageName
        val packageManager = context.packageManager
        // API 30 and above use getInstallSourceInfo; older versions fall back to
        // getInstallerPackageName.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            packageManager.getInstallSourceInfo(packageName).installingPackageName
        } else {
            packageManager.getInstallerPackageName(packageName)
        }
    }
}
