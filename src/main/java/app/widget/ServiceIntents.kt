package app.widget

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * A PendingIntent that starts the playback service with the given intent: as a foreground service
 * from API 26, since the service puts itself in the foreground when it plays.
 */
fun servicePendingIntent(context: Context, intent: Intent, requestCode: Int): PendingIntent {
    val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        PendingIntent.getForegroundService(context, requestCode, intent, flags)
    } else {
        PendingIntent.getService(context, requestCode, intent, flags)
    }
}
