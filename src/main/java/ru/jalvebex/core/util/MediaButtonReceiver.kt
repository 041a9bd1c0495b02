/*
 * Forwards media-button key-down events to PlaybackService by retargeting the incoming broadcast
 * intent and starting it as a foreground service, logging each step through Koin-provided
 * diagnostics and reporting start failures to the error handler.
 */
package ru.jalvebex.core.util

import androidx.core.content.ContextCompat
import errors.ErrorHandler
import logging.Logger as Diagnostics
import diagnostics.log
import org.koin.core.component.KoinComponent

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.KeyEvent

import androidx.annotation.Keep

import ru.jalvebex.core.service.PlaybackService

@Keep
class MediaButtonReceiver : BroadcastReceiver(), KoinComponent {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent != null
            && intent.action == Intent.ACTION_MEDIA_BUTTON
            && intent.hasExtra(Intent.EXTRA_KEY_EVENT)
        ) {
            // API 33 added the typed getParcelableExtra and older releases use the untyped form; a
            // missing extra gives null and the receiver returns.
            val event =
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT, KeyEvent::class.java)
                else intent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)) ?: return
            // Only ACTION_DOWN is forwarded, so a press and its matching ACTION_UP start the
            // service once.
            if (event.action == KeyEvent.ACTION_DOWN) {
                val diagnostics: Diagnostics = getKoin().get<Diagnostics>().also {
                    it.log("mbr", "keyCode=${KeyEvent.keyCodeToString(event.keyCode)}")
                }
                // Hand the media button intent over to the playback service
                intent.setClass(context, PlaybackService::class.java)
                try {
                    diagnostics.log("mbr", "startForegroundService()")
                    // The service receives this same intent, including its action and KeyEvent
                    // extra.
                    ContextCompat.startForegroundService(context, intent)
                } catch (e: RuntimeException) {
                    // A RuntimeException from starting the service is logged and reported instead
                    // of escaping onReceive.
                    diagnostics.log("mbr", "RE: ${e.message}")
                    getKoin().get<ErrorHandler>().log(e)
                }
            }
        }
    }
}
