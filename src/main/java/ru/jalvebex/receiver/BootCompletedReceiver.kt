/*
 * Launches the main activity after the device boots, but only when the START_ON_BOOT preference is
 * true; when it has never been stored, it defaults to off.
 */
package ru.jalvebex.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.preference.PreferenceManager
import ru.jalvebex.JalvebexActivity

class BootCompletedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED ||
            intent.action == "android.intent.action.QUICKBOOT_POWERON" ||
            intent.action == "com.htc.intent.action.QUICKBOOT_POWERON"
        ) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)

            if (preferences.getBoolean("START_ON_BOOT", false)) {
                val jalvebexIntent = Intent(context, JalvebexActivity::class.java)
                // A receiver has no task of its own, so NEW_TASK is needed to start an activity
                // from it.
                jalvebexIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(jalvebexIntent)
            }
        }
    }
}
