/*
 * Runs a media browser service over the station repository. On creation it starts its session,
 * notification, intent and media-button helpers, which it gets from a service-scoped container,
 * and publishes the session token. It then calls notifyChildrenChanged whenever the station list
 * or the current station changes. Browsing clients get "/" or "/recent" as their root and load
 * children from the repository on an I/O thread, and each answer is sent on the main thread. Start
 * commands go to either the media-button handler or the intent handler. All Rx subscriptions share
 * one CompositeDisposable, which onDestroy disposes before it releases the player, the
 * notification and the session.
 */
package ru.jalvebex.core.service

import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.view.KeyEvent
import androidx.annotation.Keep
import androidx.media.MediaBrowserServiceCompat
import androidx.media.utils.MediaConstants
import app.secureprefs.SecurePreferences as Settings
import common.debug
import app.playback.PlaybackController
import app.db2.StationRepository
import errors.ErrorHandler
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.kotlin.plusAssign
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import logging.Logger
import org.koin.android.ext.android.inject
import org.koin.android.scope.AndroidScopeComponent
import org.koin.android.scope.createServiceScope
import org.koin.core.scope.Scope
import mediasession.PlaybackStateMapper
import player.Player
import app.jalvebex.media.BroadcastHandler
import service.ForegroundManager
import service.IntentHandler
import service.toMediaItem
import session.MediaButtonEventHandler
import mediasession.MediaSessionCallback

class PlaybackService : MediaBrowserServiceCompat, AndroidScopeComponent {

    /**
     * Receives the audio-becoming-noisy broadcast; it is registered in onCreate and unregistered
     * in onDestroy.
     */
    private val noisyReceiver = BroadcastHandler(this, 0)

    /**
     * Holds the subscriptions made in onCreate and onLoadChildren; disposing it in onDestroy keeps
     * pending loads from answering after teardown.
     */
    private val disposables = CompositeDisposable()

    /**
     * These fields are filled from scope in onCreate; reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var intentHandler: IntentHandler
    private lateinit var mediaSessionManager: MediaSessionCallback
    private lateinit var notificationManager: PlaybackStateMapper
    private lateinit var mediaButtonEventHandler: MediaButtonEventHandler
    private lateinit var foregroundManager: ForegroundManager

    val settings: Settings by inject()
    private val playbackController: PlaybackController by inject()
    private val stationRepository: StationRepository by inject()
    private val logger: Logger by inject()

    private val errorHandler: ErrorHandler by inject()

    val player: Player by inject()

    /**
     * Created on first access; onCreate resolves the helpers from it, and onDestroy closes it
     * last, after those helpers are stopped.
     */
    override val scope: Scope by lazy { createServiceScope() }

    @Keep
    constructor() : super()

    fun log(message: String) {
        logger.debug("service", message)
    }

    /**
     * Also runs super.onCreate before registering; onCreate makes its base lifecycle call only
     * through this helper.
     */
    private fun registerNoisyReceiver() {
        super.onCreate()
        val intentFilter = IntentFilter(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)
        this.registerReceiver(noisyReceiver, intentFilter)
    }

    /**
     * Also runs super.onDestroy after unregistering; onDestroy makes its base lifecycle call only
     * through this helper.
     */
    private fun unregisterNoisyReceiver() {
        this.unregisterReceiver(noisyReceiver)
        super.onDestroy()
    }

    override fun onCreate() {
        log("onCreate()")
        registerNoisyReceiver()

        intentHandler = scope.get()
        foregroundManager = scope.get()

        mediaSessionManager = scope.get()
        notificationManager = scope.get()

        mediaButtonEventHandler = scope.get()

        playbackController.start()
        mediaSessionManager.start()

        notificationManager.updateSession()

        mediaSessionManager.let {
            sessionToken = it.sessionToken
        }

        disposables += stationRepository.countStations()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onSuccess = { notifyChildrenChanged("/") })

        // Notifies "/recent" only when the station key changes, and the 200 ms debounce merges
        // bursts: keys A, B and C arriving within 200 ms of each other give one notification,
        // after C.
        disposables.add(
            player.currentStation
                .distinctUntilChanged { station -> station.key }
                .debounce(200L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .subscribeBy(onNext = { notifyChildrenChanged("/recent") })
        )

        // An error becomes an empty list, so the stream ends with one more root notification
        // instead of an error; changes within 200 ms merge into one.
        disposables.add(
            stationRepository.observeStations()
                .subscribeOn(Schedulers.io())
                .onErrorReturnItem(emptyList())
                .debounce(200L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .subscribeBy(onNext = { notifyChildrenChanged("/") })
        )
        log("~onCreate()")
    }

    /**
     * The receiver and base service go first, then the subscriptions so no callback runs into
     * released objects, then controller, player, notification and session, and the scope last
     * because those helpers came from it.
     */
    override fun onDestroy() {
        log("onDestroy()")
        unregisterNoisyReceiver()
        disposables.dispose()
        playbackController.dispose()
        player.stop()
        notificationManager.stop()
        mediaSessionManager.release()
        scope.close()
        log("~onDestroy()")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        if (intent != null && action != null) {
            log("onStartCommand(action=$action)")
            intent.apply {
                // Read before the notification is posted, since posting can change the foreground
                // state; the saved value decides below whether to leave the foreground.
                val wasForeground = foregroundManager.isForeground
                notificationManager.postForegroundNotification()
                // A media-button intent counts as handled only when it carries a key event and the
                // button handler accepts it; every other action goes to the intent handler.
                val isHandled = if (this.action == Intent.ACTION_MEDIA_BUTTON) {
                    // API 33 added the typed getParcelableExtra; older levels use the deprecated
                    // untyped form.
                    val event = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        getParcelableExtra(Intent.EXTRA_KEY_EVENT, KeyEvent::class.java)
                    } else {
                        @Suppress("DEPRECATION")
                        getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
                    }
                    if (event != null && mediaButtonEventHandler.handle(event)) {
                        true
                    } else {
                        false
                    }
                } else {
                    intentHandler.handle(this)
                }
                log("handleIntent(isHandled=$isHandled, wasForeground=$wasForeground)")
                if (!isHandled) {
                    errorHandler.log(IllegalArgumentException("Unknown intent, action=$action"))
                    // Example: the service was not in the foreground and gets an unknown action,
                    // so the notification posted above is withdrawn by leaving the foreground; a
                    // service that was already in the foreground stays there.
                    if (!wasForeground) {
                        foregroundManager.stopForeground()
                    }
                }
            }
            // All three branches return START_STICKY; a null intent and an intent without an
            // action are only logged.
            return START_STICKY
        } else if (intent != null) {
            log("onStartCommand(action=null)")
            return START_STICKY
        } else {
            log("onStartCommand(intent=null)")
            return START_STICKY
        }
    }

    override fun onTaskRemoved(intent: Intent?) {
        log("onTaskRemoved()")
        super.onTaskRemoved(intent)
        // When no value is stored, the player stops as the task is removed.
        if (settings.getBooleanOrDefault("STOP_WITH_TASK", true)) {
            player.stop()
        }
    }

    override fun onGetRoot(
        clientPackageName: String,
        clientUid: Int,
        rootHints: Bundle?
    ): BrowserRoot {
        // A client that hints for recent media gets "/recent", which onLoadChildren fills from the
        // last station; any other client, including one with null hints, gets "/".
        val recent = rootHints?.getBoolean("android.service.media.extra.RECENT") ?: false
        return BrowserRoot(
            if (recent) {
                "/recent"
            } else {
                "/"
            },
            Bundle().apply {
                // Advertises search and content styles: browsable items are shown as list items
                // and playable items as a grid.
                putBoolean("android.media.browse.SEARCH_SUPPORTED", true)
                putBoolean("android.media.browse.CONTENT_STYLE_SUPPORTED", true)
                putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", MediaConstants.DESCRIPTION_EXTRAS_VALUE_CONTENT_STYLE_LIST_ITEM)
                putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", MediaConstants.DESCRIPTION_EXTRAS_VALUE_CONTENT_STYLE_GRID_ITEM)
            }
        )
    }

    // Requests without options are served like requests with empty options.
    override fun onLoadChildren(
        parentId: String,
        result: Result<MutableList<MediaBrowserCompat.MediaItem>>
    ) {
        onLoadChildren(parentId, result, Bundle())
    }

    override fun onLoadChildren(
        parentId: String,
        result: Result<MutableList<MediaBrowserCompat.MediaItem>>,
        options: Bundle
    ) {

        val scheduler = Schedulers.io()

        if (parentId == "/recent") {

            val lastStationId = settings.getStringOrDefault("LAST_STATION", "")
            // An empty LAST_STATION is answered at once with an empty list, without detaching.
            if (lastStationId.isEmpty()) {
                result.sendResult(mutableListOf())
                return
            }

            // detach lets the result be sent after this method returns, from the subscription
            // below.
            result.detach()

            // The lookup runs on I/O; any error, including one raised by toSingle, gives an empty
            // list, and the answer is sent on the main thread.
            disposables += stationRepository.getStation(lastStationId).subscribeOn(scheduler)
                .toSingle()
                .map { station ->
                    mutableListOf(station.toMediaItem())
                }
                .onErrorReturnItem(ArrayList())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onSuccess = { result.sendResult(it) })
        } else {
            // Every id other than "/recent", including "/" and unknown ids, gets the full station
            // list as media items; a failure gives an empty list.
            result.detach()
            disposables += stationRepository.observeAllStations()
                .subscribeOn(scheduler)
                .map { list ->
                    list.mapTo(ArrayList()) { station ->
                        station.toMediaItem()
                    }
                }
                .onErrorReturnItem(ArrayList())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onSuccess = { result.sendResult(it) })
        }
    }
}
