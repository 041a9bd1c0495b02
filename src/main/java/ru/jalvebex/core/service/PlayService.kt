/*
 * Plays radio station streams as a media browser service. Intents, media-session callbacks and
 * browse requests become station lookups in the repository, and play() starts one of two player
 * wrappers on the chosen stream URL. Player metadata goes into metadataRelay, which the
 * now-playing model reads, and player states go to setPlaybackState. onCreate combines now-playing
 * changes with the playback state stream to refresh the session and the notification, and it
 * enters the foreground when playback starts. Audio focus, Wi-Fi and wake locks are taken in
 * play(); stopPlayback() gives back the locks, and releasePlayer() also gives up focus and tears
 * down both players.
 */
package ru.jalvebex.core.service

import ru.jalvebex.R
import ru.jalvebex.core.db.Station
import ru.jalvebex.core.db.StationRepository
import ru.jalvebex.core.model.AppSettings
import ru.jalvebex.core.model.Artwork
import ru.jalvebex.core.model.ArtworkSizes
import ru.jalvebex.core.model.DefaultNowPlayingModel
import ru.jalvebex.core.model.Meta
import ru.jalvebex.core.model.NoArtwork
import ru.jalvebex.core.model.NoMeta
import ru.jalvebex.core.model.NowPlayingModel
import ru.jalvebex.core.player.AudioPlayer
import ru.jalvebex.core.player.ExoPlayerWrapper
import ru.jalvebex.core.player.IjkPlayerWrapper
import ru.jalvebex.core.report.ErrorReporter
import ru.jalvebex.core.util.ArtworkLoader
import ru.jalvebex.core.util.PlayMediaButtonReceiver
import ru.jalvebex.core.util.PreferenceStore
import ru.jalvebex.core.util.ServiceScope

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.text.TextUtils
import android.webkit.WebSettings

import androidx.core.content.ContextCompat
import androidx.media.AudioAttributesCompat
import androidx.media.AudioFocusRequestCompat
import androidx.media.AudioManagerCompat
import androidx.media.MediaBrowserServiceCompat
import androidx.media.session.MediaButtonReceiver

import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import java.util.concurrent.TimeUnit

import kotlin.math.min

import org.koin.android.ext.android.inject

/**
 * The companion flag running is true from the start of onCreate until the end of onDestroy.
 */
class PlayService : BaseMediaService() {

    /**
     * Built on first access; onDestroy cancels it before the player is released.
     */
    val notifier by lazy { ServiceScope(ServiceContext(this)) }

    val nowPlayingModel: NowPlayingModel by lazy {
        // Both sizes are capped at 600 px, so a 720 px dimension resource becomes 600 while a 96
        // px one stays 96.
        val iconSize = min(resources.getDimensionPixelSize(R.dimen.icon_size), 600)
        val albumArtSize = min(resources.getDimensionPixelSize(R.dimen.logo_size), 600)
        val imageHandler = ArtworkLoader(ArtworkSizes(iconSize, albumArtSize))
        DefaultNowPlayingModel(applicationContext, imageHandler, notificationBuilder, settings, preferences)
    }

    /**
     * Built on first access; onCreate forces this by reading sessionToken. Session callbacks run
     * on the main thread through mainHandler, and the initial state comes from the current
     * playerState.
     */
    val mediaSession: MediaSessionCompat by lazy {
        val mainHandler = Handler(Looper.getMainLooper())
        val mediaButtonReceiver = ComponentName(applicationContext, PlayMediaButtonReceiver::class.java)
        MediaSessionCompat(applicationContext, "ru.jalvebex.core", mediaButtonReceiver, null).apply {
            setPlaybackState(buildPlaybackState(playerState))
            setSessionActivity(notificationActions.contentIntent)
            setQueueTitle(packageManager.getApplicationLabel(applicationInfo))
            setCallback(SessionCallback(mainHandler), mainHandler)
        }
    }

    val notificationManager: NotificationManager by lazy {
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    /**
     * A PublishSubject keeps no replay, so subscribers only see metadata pushed after they
     * subscribe. play() pushes NoMeta to clear the previous station's text, and the model only
     * receives the hidden view, so it cannot push into the relay.
     */
    val metadataRelay: PublishSubject<Meta> = PublishSubject.create<Meta>()

    val settings: AppSettings by inject()

    val preferences: PreferenceStore by inject()

    val notificationBuilder: NotificationHelper by inject()

    val repository: StationRepository by inject()

    val errorReporter: ErrorReporter by inject()

    /**
     * Created in play() on first need and then reused for later stations; releasePlayer drops only
     * the inner player and keeps this wrapper.
     */
    var player: IjkPlayerWrapper? = null

    var exoPlayer: ExoPlayerWrapper? = null

    /**
     * The latest model state from the combined stream in onCreate. buildForegroundNotification
     * reads it, and releasePlayer resets it to null.
     */
    var nowPlaying: NowPlayingModel.State? = null

    /**
     * Starts out already disposed, so dispose() is harmless before the first lookup. It only holds
     * the pending station lookup, so a newer skip or media-id request cancels an older one.
     */
    var playDisposable: Disposable = Disposables.disposed()

    /**
     * Holds the subscriptions to the current player's metadata and state streams. It is cleared on
     * every play, stop and release, so events from the previous stream cannot reach the relay or
     * the session.
     */
    val compositeDisposable = CompositeDisposable()

    fun buildNotification(station: Station?, artwork: Artwork, meta: Meta, state: Int) : Notification {
        // The notification gets a playing flag for any state in playingStates and a separate
        // buffering flag. The channel id matches the channel created in onCreate.
        val isPlaying = state in playingStates
        return notificationBuilder.build(applicationContext, "media_playback_channel_1", mediaSession, notificationActions, station, artwork, meta, isPlaying, state == PlaybackStateCompat.STATE_BUFFERING)
    }

    fun play(station: Station) {
        // The key is saved before the URL is checked, so a station without any usable URL still
        // becomes the last station.
        preferences.putString("LAST_STATION", station.key)
        nowPlayingModel.setStation(station, metadataRelay.hide())
        // Pick the stream that matches the station's quality setting, falling back to the default URL
        val mediaUrl: String? = if ("low" == station.quality && !TextUtils.isEmpty(station.lowQualityUrl)) station.lowQualityUrl
        else if ("high" == station.quality && !TextUtils.isEmpty(station.highQualityUrl)) station.highQualityUrl
        else if ("extraLow" == station.quality && !TextUtils.isEmpty(station.extraLowQualityUrl)) station.extraLowQualityUrl
        else station.url
        // Detaching the old player's streams first means the NoMeta reset below cannot be
        // overwritten by late metadata from the previous station.
        compositeDisposable.clear()
        metadataRelay.onNext(NoMeta)
        // Both engines are stopped whichever one the new station uses, so switching between them
        // never leaves the old stream running. If stop throws IllegalStateException, the inner
        // player reference is dropped.
        player ?.apply {
            detach()
            try {
                ijkPlayer ?.stop()
            } catch (e: IllegalStateException) {
                e.printStackTrace()
                ijkPlayer = null
            }
        }
        exoPlayer ?.stop()
        // A null or empty URL goes straight to stopPlayback, which reports the paused state.
        if (mediaUrl.isNullOrEmpty()) stopPlayback()
        else {
            val audioManager = ContextCompat.getSystemService(this, AudioManager::class.java)
            // This is true only when an AudioManager exists and focus is granted. The granted
            // request is kept so releasePlayer can abandon it later; a denied request stops
            // playback instead.
            val requestAudioFocus = if (audioManager != null) {
                val attributes = AudioAttributesCompat.Builder()
                    .setContentType(AudioAttributesCompat.CONTENT_TYPE_MUSIC)
                    .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                    .setUsage(AudioAttributesCompat.USAGE_MEDIA)
                    .build()
                // Requests permanent focus. With willPauseWhenDucked set to false, the system can
                // duck the volume itself instead of asking the listener to handle it.
                val request = AudioFocusRequestCompat.Builder(AudioManagerCompat.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(attributes)
                    .setWillPauseWhenDucked(false)
                    .setOnAudioFocusChangeListener(audioFocusListener, Handler(Looper.getMainLooper()))
                    .build()
                if (AudioManagerCompat.requestAudioFocus(audioManager, request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    audioFocusRequest = request
                    true
                } else false
            } else false
            // Locks are taken before the stream starts, and the volume is set back to full for the
            // new stream.
            if (requestAudioFocus) {
                wifiLock ?.acquire()
                wakeLock ?.acquire()
                setPlayerVolume(1.0f)
                setSessionActive(true)
                val mediaUri = Uri.parse(mediaUrl)
                val mediaSource = AudioPlayer.Source.Stream(mediaUri)
                val mediaPlayer: AudioPlayer = if (station.useExoPlayer()) {
                    if (exoPlayer == null) {
                        // On API 17 and newer the WebView default user agent is used, with the
                        // http.agent system property as a fallback when it is empty. Older
                        // versions use only the property.
                        val userAgent = if (Build.VERSION.SDK_INT >= 17) {
                            WebSettings.getDefaultUserAgent(this).orEmpty().ifEmpty {
                                System.getProperty("http.agent").orEmpty()
                            }
                        } else {
                            System.getProperty("http.agent").orEmpty()
                        }
                        // The user agent is fixed when this wrapper is first built; later stations
                        // reuse the same wrapper.
                        exoPlayer = ExoPlayerWrapper(this, userAgent)
                    }
                    requireNotNull(exoPlayer)
                } else {
                    if (player == null) {
                        // The IJK wrapper takes its user agent from the settings at the moment it
                        // is created.
                        player = IjkPlayerWrapper(settings.userAgent())
                    }
                    requireNotNull(player)
                }
                // Each metadata item is tagged with the station key, so consumers can tell which
                // station it belongs to.
                compositeDisposable += mediaPlayer.metadataChanges()
                    .map { it.copy(key = station.key) }
                    .subscribeBy(onNext = { metadataRelay.onNext(it) })
                // STATE_NONE is filtered out, so only releasePlayer can put the session into that
                // state.
                compositeDisposable += mediaPlayer.playbackStateChanges()
                    .filter { it != PlaybackStateCompat.STATE_NONE }
                    .subscribeBy(onNext = { setPlaybackState(it) })
                // The subscriptions are attached before play(), so states and metadata emitted as
                // the stream starts reach the relay and the session.
                mediaPlayer.play(mediaSource)
            } else stopPlayback()
        }
    }

    /**
     * Every client gets the same root "/". Search is declared unsupported, and the same
     * content-style hints are set again on each item in onLoadChildren.
     */
    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): MediaBrowserServiceCompat.BrowserRoot = MediaBrowserServiceCompat.BrowserRoot("/", Bundle().apply {
        putBoolean("android.media.browse.SEARCH_SUPPORTED", false)
        putBoolean("android.media.browse.CONTENT_STYLE_SUPPORTED", true)
        putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 1)
        putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 2)
    })

    /**
     * The result is detached and filled in asynchronously. Every parentId gets the same flat list,
     * and each station becomes a playable item whose mediaId is its key, which playFromMediaId
     * later looks up. A repository error sends an error result.
     */
    override fun onLoadChildren(parentId: String, result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>) {
        result.detach()
        subscriptions += repository.fetchStationList()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .map { stations -> stations.map { station -> MediaBrowserCompat.MediaItem(MediaDescriptionCompat.Builder()
                    .setMediaId(station.key)
                    .setTitle(station.name)
                    .setIconUri(station.logoUrl?.let { Uri.parse(it) })
                    .setExtras(Bundle().apply {
                        putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 2)
                        putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 1)
                    })
                    .build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE)
            } }
            .subscribeBy(onError = { result.sendError(null) }, onSuccess = { result.sendResult(it) })
    }

    /**
     * Search always answers with a null result.
     */
    override fun onSearch(query: String, extras: Bundle?, result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>?) { result?.sendResult(null) }

    /**
     * Cancels any pending lookup and reports PAUSED before stopping the engines. Both players,
     * audio focus and the active session are kept, and stopForeground(false) leaves the
     * notification visible.
     */
    override fun stopPlayback() {
        playDisposable.dispose()
        compositeDisposable.clear()
        setPlaybackState(PlaybackStateCompat.STATE_PAUSED)
        player ?.apply {
            detach()
            try {
                ijkPlayer ?.stop()
            } catch (e: IllegalStateException) {
                e.printStackTrace()
                ijkPlayer = null
            }
        }
        exoPlayer ?.stop()
        wifiLock ?.release()
        wakeLock ?.release()
        stopForeground(false)
    }

    /**
     * Uses the model's current station first, then the saved key. An empty key, or a key whose
     * lookup fails, falls back to the first station; any remaining error is swallowed, so nothing
     * plays. This runs through subscriptions rather than playDisposable, so a later skip does not
     * cancel it.
     */
    override fun playLastStation() {
        val model = nowPlayingModel.currentStation()
        if (model != null) play(model)
        else {
            val lastStationKey = preferences.getString("LAST_STATION", "")
            subscriptions += Maybe.just(lastStationKey)
                .flatMap { key ->
                    if (key.isEmpty()) repository.first()
                    else repository.find(key).onErrorResumeNext(repository.first())
                }
                .onErrorComplete()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onSuccess = this::play)
        }
    }

    override fun onBind(intent: Intent) : IBinder {
        // Falls back to ServiceBinder when the base returns null, as it does for binds that are
        // not media browser connections.
        return super.onBind(intent) ?: ServiceBinder(this)
    }

    override fun onCreate() {
        // Set before super.onCreate, so the flag is already true while the base class initialises.
        running = true
        super.onCreate()
        // Reading the token forces the lazy session to exist, and cancelAll clears notifications
        // left by an earlier process.
        sessionToken = mediaSession.sessionToken
        notificationManager.cancelAll()
        // combineLatest waits until both sources have emitted once. The 150 ms debounce merges
        // bursts: a state change followed by metadata 100 ms later produces one session and
        // notification update.
        subscriptions += Observables.combineLatest(nowPlayingModel.nowPlayingChanges(), playbackStateObservable)
            .debounce(150, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onNext = { (model, state) ->
                nowPlaying = model
                mediaSession.setPlaybackState(buildPlaybackState(state))
                notificationBuilder.update(applicationContext, state, model)
            })
        // Only transitions into a playing state bring the service to the foreground;
        // distinctUntilChanged stops consecutive playing states from calling startForeground
        // again. Leaving the foreground is handled by stopPlayback and releasePlayer.
        val isPlayingObservable = playbackStateObservable
            .map { state -> state in playingStates }
            .distinctUntilChanged()
        subscriptions += isPlayingObservable
            .filter { it }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onNext = { startForeground(1, buildForegroundNotification()) })
        // Channels exist only on Android O and newer. The old channel id is deleted, and the
        // replacement is created once with low importance, no lights, no vibration and no badge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            with(notificationManager) {
                if (getNotificationChannel("media_playback_channel") != null) {
                    deleteNotificationChannel("media_playback_channel")
                }
                if (getNotificationChannel("media_playback_channel_1") == null) {
                    NotificationChannel("media_playback_channel_1", getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_LOW).apply{
                        description = getString(R.string.notification_channel_description)
                        enableLights(false)
                        enableVibration(false)
                        setShowBadge(false)
                        createNotificationChannel(this)
                    }
                }
            }
        }
    }

    /**
     * Media-button intents are handled first and return at once. Every path returns
     * START_NOT_STICKY, so the system does not restart the service with a null intent.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent == null) return Service.START_NOT_STICKY
        val keyEvent = MediaButtonReceiver.handleIntent(mediaSession, intent)
        if (keyEvent != null) return Service.START_NOT_STICKY
        val foreground = intent.getBooleanExtra("ru.jalvebex.core.EXTRA_FOREGROUND", false)
        // Intents sent through startForegroundService set this flag, and startForeground is called
        // here right away to meet that call's requirement.
        if (foreground) startForeground(1, buildForegroundNotification())
        if (intent.action != null) {
            val handled = when (intent.action) {
                "ru.jalvebex.core.TOGGLE" -> {
                    val key = intent.getStringExtra("ru.jalvebex.core.EXTRA_KEY")
                    if (key != null) {
                        val model = nowPlayingModel.currentStation()
                        // A toggle stops playback only when this same station is currently
                        // playing. Otherwise it sends a PLAY intent carrying the key, which then
                        // goes through the PLAY branch below.
                        if (model != null && model.key == key && isPlaying) stopPlayback()
                        else {
                            val context = applicationContext.applicationContext
                            val playIntent = Intent(context, PlayService::class.java)
                                .setAction("ru.jalvebex.core.PLAY")
                                .putExtra("ru.jalvebex.core.EXTRA_KEY", key)
                                .putExtra("ru.jalvebex.core.EXTRA_FOREGROUND", true)
                            ContextCompat.startForegroundService(context, playIntent)
                        }
                        true
                    } else {
                        togglePlayback()
                        true
                    }
                }
                "ru.jalvebex.core.PREVIOUS" -> {
                    skipToPrevious()
                    true
                }
                "ru.jalvebex.core.PAUSE" -> {
                    stopPlayback()
                    true
                }
                "ru.jalvebex.core.NEXT" -> {
                    skipToNext()
                    true
                }
                "ru.jalvebex.core.PLAY" -> {
                    startForeground(1, buildForegroundNotification())
                    val station = intent.getParcelableExtra<Station>("ru.jalvebex.core.EXTRA_STATION")
                    // A key takes precedence over a parcelled station; with neither, the last
                    // station is played.
                    if (intent.hasExtra("ru.jalvebex.core.EXTRA_KEY")) {
                        playFromMediaId(intent.getStringExtra("ru.jalvebex.core.EXTRA_KEY"), Bundle.EMPTY)
                        true
                    } else {
                        if (station != null) {
                            play(station)
                            true
                        } else {
                            playLastStation()
                            true
                        }
                    }
                }
                "ru.jalvebex.core.STOP" -> {
                    // STOP fully tears down the players and the notification, unlike PAUSE.
                    releasePlayer()
                    true
                }
                else -> {false}
            }
            // Unknown actions are reported, and a foreground state entered above for this intent
            // is dropped together with its notification.
            if (!handled) {
                errorReporter.report(IllegalArgumentException("Unknown intent action: ${intent.action}"))
                if (foreground) stopForeground(true)
            }
        }
        return Service.START_NOT_STICKY
    }

    override fun playFromMediaId(mediaId: String?, extras: Bundle?) {
        // A null id is looked up as an empty key. Disposing the previous lookup lets only the
        // latest request start playback, and a failed lookup stops playback.
        setPlaybackState(PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM)
        playDisposable.dispose()
        playDisposable = repository.find(mediaId ?: "")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onError = { stopPlayback() }, onSuccess = this::play)
    }

    override fun setSessionActive(active: Boolean) {
        // Returns early when the session is already in the requested state.
        if (mediaSession.isActive == active) return
        mediaSession.isActive = active
    }

    override fun setPlayerVolume(volume: Float) {
        // Applied to whichever engines currently exist; a missing one is skipped.
        player?.ijkPlayer?.setVolume(volume, volume)
        exoPlayer?.simpleExoPlayer?.setVolume(volume)
    }

    override fun skipToNext() {
        // Enters the foreground before the asynchronous lookup. A failed lookup is reported and
        // falls back to playLastStation, as does having no current station.
        startForeground(1, buildForegroundNotification())
        val model = nowPlayingModel.currentStation()
        if (model != null) {
            setPlaybackState(PlaybackStateCompat.STATE_SKIPPING_TO_NEXT)
            playDisposable.dispose()
            playDisposable = repository.nextOrFirst(model)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(onError = { reportError(it); playLastStation() }, onSuccess = { play(it) })
        } else playLastStation()
    }

    override fun skipToPrevious() {
        // Mirrors skipToNext but uses previousOrLast to wrap backwards.
        startForeground(1, buildForegroundNotification())
        val model = nowPlayingModel.currentStation()
        if (model != null) {
            setPlaybackState(PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS)
            playDisposable.dispose()
            playDisposable = repository.previousOrLast(model)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(onError = { reportError(it); playLastStation() }, onSuccess = { play(it) })
        } else playLastStation()
    }

    /**
     * Reports STATE_NONE, which play() never passes on from the players. The ExoPlayer listeners
     * are removed before release so the released player sends no callbacks. An IJK release error
     * is only printed, and the reference is cleared in either case.
     */
    override fun releasePlayer() {
        playDisposable.dispose()
        compositeDisposable.clear()
        setPlaybackState(PlaybackStateCompat.STATE_NONE)
        exoPlayer ?.apply {
            simpleExoPlayer ?.removeMetadataOutput(this)
            simpleExoPlayer ?.removeListener(this)
            simpleExoPlayer ?.release()
            simpleExoPlayer = null
        }
        player ?.apply {
            detach()
            try {
                ijkPlayer ?.release()
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
            ijkPlayer = null
        }
        nowPlaying = null
        wifiLock ?.release()
        wakeLock ?.release()
        // Focus is abandoned only when a granted request was stored; a RuntimeException is
        // reported and the stored request is cleared regardless.
        audioFocusRequest ?.let { request ->
            ContextCompat.getSystemService(this@PlayService, AudioManager::class.java) ?.let { audioManager ->
                try {
                    AudioManagerCompat.abandonAudioFocusRequest(audioManager, request)
                } catch (e: RuntimeException) {
                    reportError(e)
                }
            }
        }
        audioFocusRequest = null
        stopForeground(true)
        // Notification id 1 is the one every startForeground call in this class uses.
        notificationManager.cancel(1)
    }

    override fun togglePlayback() {
        // When not playing, the PLAY intent carries neither a key nor a station, so the PLAY
        // branch falls through to playLastStation.
        if (isPlaying) stopPlayback()
        else {
            val context = applicationContext.applicationContext
            val intent = Intent(context, PlayService::class.java)
            intent.action = "ru.jalvebex.core.PLAY"
            intent.putExtra("ru.jalvebex.core.EXTRA_FOREGROUND", true)
            ContextCompat.startForegroundService(context, intent)
        }
    }

    /**
     * Any state in playingStates becomes STATE_PLAYING and every other state becomes STATE_PAUSED.
     * For example, a playing state gets PLAY_PAUSE, STOP and PAUSE, while a paused one gets
     * PLAY_PAUSE, STOP and PLAY. The skip actions are added only when the notification helper
     * shows them, and the position is reported as unknown at speed 1.0.
     */
    fun buildPlaybackState(state: Int): PlaybackStateCompat {
        val playbackState = if (state in playingStates) PlaybackStateCompat.STATE_PLAYING
        else PlaybackStateCompat.STATE_PAUSED
        @Suppress("JoinDeclarationAndAssignment")
        var actions: Long = PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_STOP
        actions = actions or
                (if (state in playingStates) PlaybackStateCompat.ACTION_PAUSE else PlaybackStateCompat.ACTION_PLAY)
        if (notificationBuilder.showNextAction()) actions = actions or PlaybackStateCompat.ACTION_SKIP_TO_NEXT
        if (notificationBuilder.showPreviousAction()) actions = actions or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
        return PlaybackStateCompat.Builder()
                .setState(playbackState, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f)
                .setActions(actions)
                .build()
    }

    /**
     * Missing now-playing values fall back to NoArtwork and NoMeta, so a notification can be built
     * before the first model update.
     */
    fun buildForegroundNotification() = buildNotification(
            nowPlaying?.station, nowPlaying?.artwork ?: NoArtwork,
            nowPlaying?.meta ?: NoMeta, playerState)

    class WrappedException(e: Throwable): RuntimeException(e)

    fun reportError(e: Throwable){
        errorReporter.report(e)
    }

    /**
     * The players are released before the session, and the notification helper gets state 0 with
     * an empty model. running is cleared only after the base class has finished.
     */
    override fun onDestroy() {
        notifier.cancel()
        releasePlayer()
        mediaSession.release()
        notificationBuilder.update(applicationContext, 0, NowPlayingModel.State.EMPTY)
        super.onDestroy()
        running = false
    }

    /**
     * Defaults to pausing when the preference has never been set.
     */
    override fun pauseOnBecomingNoisy() = preferences.getBoolean("AUDIO_BECOMING_NOISY", true)

    companion object {
        // Exposed as a plain static field to Java callers.
        @JvmField
        var running: Boolean = false
    }

}
