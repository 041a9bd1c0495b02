/*
 * Receives the home-screen widget broadcasts. It logs lifecycle calls and deletes both per-widget
 * preferences when widgets are removed. It starts the WidgetController when widgets are first
 * enabled and stops it when they are disabled, and it hands update requests to the controller. A
 * toggle broadcast becomes a foreground start of PlaybackService. Dependencies come lazily from
 * the global Koin container through getKoin.
 */
package ru.jalvebex.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import app.widget.DependencyLookup
import app.widget.WidgetKeys
import androidx.core.content.ContextCompat
import org.koin.core.component.KoinComponent as DependencyComponent
import org.koin.core.Koin as KoinApp
import org.koin.core.context.GlobalContext as GlobalContainer
import logging.Logger
import logs.write
import ru.jalvebex.core.service.PlaybackService
import app.widget.WidgetController
import java.util.Arrays

class WidgetProvider : AppWidgetProvider(), DependencyComponent {

    /**
     * NONE skips locking, since AppWidgetProvider callbacks run on the main thread.
     */
    private val logger by lazy(LazyThreadSafetyMode.NONE) { DependencyLookup(this, 0)() as Logger }
    private val widgetController by lazy(LazyThreadSafetyMode.NONE) { DependencyLookup(this, 1)() as WidgetController }

    private fun log(msg: String) {
        logger.write("widget", msg)
    }

    override fun onDeleted(context: Context, widgetIds: IntArray) {
        log("onDeleted(widgetIds=${Arrays.toString(widgetIds)})")

        // These are the same "widget" file and per-widget keys the configuration screen writes, so
        // a deleted widget leaves none of its settings behind.
        val prefs  = context.getSharedPreferences("widget", Context.MODE_PRIVATE)
        val editor = prefs.edit()

        for (widgetId in widgetIds) {
            editor.remove(WidgetKeys.statusKey(widgetId))
            editor.remove(WidgetKeys.listKey(widgetId))
        }

        editor.apply()
    }

    /**
     * Runs when the last widget instance is removed. The early return keeps a repeated call from
     * logging the stop twice or clearing again, and clearing updates drops pending work.
     */
    override fun onDisabled(context: Context) {
        log("onDisabled()")
        val controller = widgetController
        if (!controller.isStarted) {
            return
        }
        controller.isStarted = false
        controller.logger.write("widget_controller", "stop()")
        controller.updates.clear()
    }

    /**
     * Runs when the first widget instance is added.
     */
    override fun onEnabled(context: Context) {
        log("onEnabled()")
        widgetController.startObserving()
    }

    /**
     * Throws instead of returning null, so a missing container fails on the first lazy lookup.
     */
    override fun getKoin(): KoinApp {
        return GlobalContainer.getOrNull()
            ?: throw IllegalStateException("KoinApplication has not been started")
    }

    override fun onRestored(context: Context, oldWidgetIds: IntArray, newWidgetIds: IntArray) {
        log("onRestored(oldWidgetIds=${Arrays.toString(oldWidgetIds)}, newWidgetIds=${Arrays.toString(newWidgetIds)})")
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Only the toggle action is handled here; every other action goes to AppWidgetProvider,
        // which dispatches onUpdate, onDeleted and the other callbacks.
        when (intent.action) {
            "ru.jalvebex.action.WIDGET_ACTION_TOGGLE" -> {
                val mediaId = intent.getStringExtra("media_id")
                // With a media id the action carries it under EXTRA_MEDIA_ID; without one the same
                // action is sent with no extra.
                if (mediaId != null) {
                    val serviceIntent = Intent(context, PlaybackService::class.java)
                        .setAction("ru.jalvebex.core.TOGGLE")
                        .putExtra("ru.jalvebex.core.EXTRA_MEDIA_ID", mediaId)
                   // ContextCompat calls startForegroundService on API 26 and above and
                   // startService on older versions.
                   ContextCompat.startForegroundService(context, serviceIntent)
                } else {
                    val serviceIntent = Intent(context, PlaybackService::class.java)
                        .setAction("ru.jalvebex.core.TOGGLE")
                   ContextCompat.startForegroundService(context, serviceIntent)
                }
            }

            else           -> super.onReceive(context, intent)
        }
    }

    override fun onUpdate(context: Context, manager: AppWidgetManager, widgetIds: IntArray) {
        log("onUpdate(widgetIds=${Arrays.toString(widgetIds)})")
        widgetController.updateWidgets(manager, widgetIds)
    }
}
