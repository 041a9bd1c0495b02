/*
 * Keeps the app's home-screen widgets in step with playback and favourite stations. startObserving
 * subscribes once to three streams. Combined player and playback state is debounced and handed to
 * WidgetUpdater along with this controller. A change of current station records its key on the
 * views factory and clears the cover. Favourite stations, after Station.filterPlaylists, become
 * the factory's pending items. The last two streams call notifyDataChanged so widget lists reload.
 * updateWidget and updateWidgets rebuild each widget's RemoteViews from the shared title, artist,
 * album, cover and isPlaying fields, plus per-widget flags stored in prefs.
 */
package app.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.RemoteViews

import app.db2.Station
import app.db2.StationRepository
import app.playback.PlaybackCallback

import diagnostics.log

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.kotlin.Observables
import io.reactivex.rxjava3.kotlin.subscribeBy

import java.util.concurrent.TimeUnit

import logging.Logger

import player.state.StationStoreHolder

import ru.jalvebex.JalvebexActivity
import ru.jalvebex.MediaPlayerServicePlugin
import ru.jalvebex.R
import ru.jalvebex.core.service.PlaybackService
import ru.jalvebex.widget.WidgetProvider
import ru.jalvebex.widget.WidgetService

class WidgetController(
    val context: Context,
    private val service: MediaPlayerServicePlugin
) {
    // Taken from the service when used, so building the controller at app start needs none of them.
    private val playerStore: StationStoreHolder get() = service.playerStore
    private val playback: PlaybackCallback get() = service.playback
    private val stations: StationRepository get() = service.stations
    val viewsFactory: WidgetViewsFactory get() = service.viewsFactory
    val logger: Logger get() = service.logger

    /**
     * Set by the first startObserving call, so later calls add no duplicate subscriptions.
     */
    var isStarted = false
    var isPlaying: Boolean = false
    /**
     * updateWidget sets the cover image only when this is non-null.
     */
    var cover: Bitmap? = null
    /**
     * Holds all three subscriptions made in startObserving.
     */
    val updates = CompositeDisposable()

    /**
     * Per-widget display flags keyed through WidgetKeys. LazyThreadSafetyMode.NONE means
     * initialisation takes no lock.
     */
    val prefs by lazy(LazyThreadSafetyMode.NONE) {
        context.getSharedPreferences("widget", Context.MODE_PRIVATE)
    }

    var title = ""
    var artist = ""
    var album = ""

    /**
     * Kept as a Lazy rather than a delegate, so the holder can be checked with isInitialized
     * before the target is created; the target is sized by widget_cover_size.
     */
    val coverTarget = lazy(LazyThreadSafetyMode.NONE) {
        WidgetBitmapTarget(context.resources.getDimensionPixelSize(R.dimen.widget_cover_size), this)
    }

    private val widgetManager by lazy(LazyThreadSafetyMode.NONE) {
        AppWidgetManager.getInstance(context)
    }

    fun startObserving() {
        if (!isStarted) {
            isStarted = true

            log(logger, "widget_controller", "start()")

            // combineLatest emits only after both sources have emitted once, and
            // distinctUntilChanged drops repeated playback states. The 200 ms debounce on the main
            // thread turns bursts into one update: three changes within 100 ms give a single call
            // with the last pair.
            updates.add(
                Observables.combineLatest(
                    playerStore.observeState(),
                    playback.observeState()
                        .distinctUntilChanged()
                )
                    .debounce(200L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                    .subscribeBy(onNext = { WidgetUpdater(0, this).invoke(it) })
            )

            // Keyed on the station key, so only a switch to a different station clears the cover
            // and refreshes the lists.
            updates.add(
                playback.currentStation.hide()
                    .distinctUntilChanged { it.key }
                    .subscribeBy(onNext = {
                        viewsFactory.currentMediaId = it.key
                        cover = null

                        notifyDataChanged(this)
                    })
            )

            // Moves to the main thread before writing pendingItems and notifying the widgets.
            updates.add(
                stations.observeFavorites()
                    .map(Station.Companion::filterPlaylists)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(onNext = {
                        viewsFactory.pendingItems = it

                        notifyDataChanged(this)
                    })
            )
        }
    }

    /**
     * Rebuilds the views of a single widget and pushes them to the manager.
     */
    fun updateWidget(manager: AppWidgetManager, widgetId: Int) {
        // Both flags default to true, so a widget with no saved settings shows the status group
        // and the list.
        val visible = prefs.getBoolean(WidgetKeys.statusKey(widgetId), true)
        val mayListened = prefs.getBoolean(WidgetKeys.listKey(widgetId), true)

        val views = RemoteViews(context.packageName, R.layout.app_widget).also {
            it.setViewVisibility(R.id.status_group, if (visible) VISIBLE else GONE)

            // Request codes 33 to 37 are all different, so the system does not treat any two of
            // these PendingIntents as the same one.
            it.setOnClickPendingIntent(
                R.id.open_app,
                PendingIntent.getActivity(
                    context,
                    36,
                    Intent(context, JalvebexActivity::class.java).apply {
                        // NEW_TASK is required to start an activity from a non-activity context,
                        // and CLEAR_TASK, which needs NEW_TASK, clears the existing task first.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    },
                    PendingIntent.FLAG_IMMUTABLE
                )
            )

            it.setOnClickPendingIntent(
                R.id.play_pause,
                servicePendingIntent(
                    context,
                    Intent(context, PlaybackService::class.java).setAction("ru.jalvebex.core.TOGGLE"),
                    33
                )
            )

            it.setOnClickPendingIntent(
                R.id.skip_to_next,
                servicePendingIntent(
                    context,
                    Intent(context, PlaybackService::class.java).setAction("ru.jalvebex.core.SKIP_TO_NEXT"),
                    34
                )
            )

            it.setOnClickPendingIntent(
                R.id.skip_to_prev,
                servicePendingIntent(
                    context,
                    Intent(context, PlaybackService::class.java).setAction("ru.jalvebex.core.SKIP_TO_PREVIOUS"),
                    35
                )
            )

            // An empty title falls back to the not_selected string, so the title view is never
            // blank.
            if (title.isNotEmpty()) {
                it.setTextViewText(R.id.title, title)
            } else {
                it.setTextViewText(R.id.title, context.getString(R.string.not_selected))
            }

            it.setTextViewText(R.id.artist, artist)
            it.setTextViewText(R.id.album, album)
            // Artist and album views are hidden when their text is empty, so no blank lines are
            // left in the layout.
            it.setViewVisibility(R.id.artist, if (artist.isNotEmpty()) VISIBLE else GONE)
            it.setViewVisibility(R.id.album, if (album.isNotEmpty()) VISIBLE else GONE)

            it.setViewVisibility(R.id.list, if (mayListened) VISIBLE else GONE)

            // The adapter and empty view are bound only when the list is shown. Otherwise the
            // empty placeholder is hidden explicitly so it does not appear on its own.
            if (mayListened) {
                it.setEmptyView(R.id.list, android.R.id.empty)

                it.setRemoteAdapter(
                    R.id.list, Intent(context, WidgetService::class.java)
                )

                // The template must be mutable so that each row's fill-in intent, which carries a
                // media_id extra from the views factory, can be merged into it when a row is
                // clicked.
                it.setPendingIntentTemplate(
                    R.id.list,
                    PendingIntent.getBroadcast(
                        context,
                        37,
                        Intent(context, WidgetProvider::class.java).apply {
                            action = "ru.jalvebex.action.WIDGET_ACTION_TOGGLE"
                        },
                        PendingIntent.FLAG_MUTABLE
                    )
                )
            } else {
                it.setViewVisibility(android.R.id.empty, GONE)
            }

            cover?.let { bitmap -> it.setImageViewBitmap(R.id.cover, bitmap) }

            it.setImageViewResource(
                R.id.play_pause, when {
                    // Icon variants are chosen by platform level: API 31 (S) and later use the _12
                    // drawables, older levels the _11 ones.
                    isPlaying -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) R.drawable.ic_action_pause_12
                    else R.drawable.ic_action_pause_11

                    else -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) R.drawable.ic_action_play_12
                    else R.drawable.ic_action_play_11
                }
            )
        }

        // Replaces the widget's whole view set, so every property has to be set again on each
        // call.
        manager.updateAppWidget(widgetId, views)
    }

    fun updateWidgets(manager: AppWidgetManager, widgets: IntArray) {
        for (appWidgetId in widgets) {
            updateWidget(manager, appWidgetId)
        }
    }

    companion object {
        /**
         * Asks the collection service to reload R.id.list, but only for widgets whose list flag is
         * on (default true). For example, with ids [5, 8] and the list disabled for 8, only [5] is
         * notified. A null manager returns early, and if no widget qualifies, no call is made.
         */
        fun notifyDataChanged(controller: WidgetController) {
            val componentName = ComponentName(controller.context, WidgetProvider::class.java)
            val manager = AppWidgetManager.getInstance(controller.context)

            val ids = manager?.let { it.getAppWidgetIds(componentName) } ?: return
            val alive = mutableListOf<Int>()

            for (appWidgetId in ids) {
                if (controller.prefs.getBoolean(WidgetKeys.listKey(appWidgetId), true))
                    alive.add(appWidgetId)
            }

            if (alive.isNotEmpty()) {
                manager.notifyAppWidgetViewDataChanged(
                    alive.toIntArray(),
                    R.id.list
                )
            }
        }
    }
}
