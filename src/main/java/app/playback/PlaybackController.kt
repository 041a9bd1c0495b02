/*
 * Drives radio playback on the main thread. Commands such as play, skip, toggle and search look up
 * a station from the repository on the io scheduler, choose a stream URL by quality and pass it to
 * a player session built around ExoPlayer. Each command first clears the shared per-command
 * disposables, so only the latest command's subscriptions stay alive. playFromUrl requests audio
 * focus, takes Wi-Fi and wake locks, connects the player's state, track data and errors to
 * stateHolder and loadingState, and then starts the stream. pause releases the locks but keeps the
 * player, while stop also releases the adapters, gives up focus and drops the session.
 */
package app.playback

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PowerManager
import android.webkit.WebSettings
import androidx.core.content.ContextCompat
import androidx.media.AudioManagerCompat
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.room.RoomSQLiteQuery
import app.audio.AudioFocus
import app.audio.AudioFocusChange
import app.audio.AudioFocusManager
import logging.Logger
import app.db2.StationRepository2
import app.db2.QualityOptions
import app.db2.Station
import app.db2.StationQueryTask
import app.db2.StationRepository
import app.db2.urlForTag
import app.executor.ThreadGuard
import app.jalvebex.media.MetadataFormatter
import okhttp3.OkHttpClient as NetworkClient
import app.player.PlayerAdapter
import app.player.PlayerSession
import errors.ErrorHandler as CrashReporter
import app.secureprefs.SecurePreferences
import app.secureprefs.TimerState
import app.stream.StreamRequest
import io.appmetrica.analytics.AppMetrica
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.BehaviorSubject
import java.util.concurrent.CancellationException
import app.types.UserAgentProvider
import player.state.TrackMeta
import player.state.TrackMetaFormatter
import ru.jalvebex.core.service.PlaybackService

/**
 * Publishes its state through BehaviorSubjects, so a new subscriber gets the latest playback
 * state, track data and station at once.
 */
class PlaybackController(
    val context: Context,
    val userAgentProvider: UserAgentProvider,
    stationDao: StationRepository2,
    val preferences: SecurePreferences,
    val networkClient: NetworkClient,
    val logger: Logger,
    val errorReporter: CrashReporter,
    val stationRepository: StationRepository,
    val audioFocus: AudioFocus,
    val metadataFormatter: MetadataFormatter
) : PlaybackCallback {

    /**
     * Per-command subscriptions. A new command, pause and stop all clear them, which cancels any
     * station lookup or player wiring still running from the previous command.
     */
    val disposables = CompositeDisposable()
    /**
     * playFromUrl creates it when it is first needed, and stop sets it back to null. pause keeps
     * it, so the next stream reuses its adapters and ExoPlayer.
     */
    var player: PlayerSession? = null
    /**
     * The timer's callback calls stop(), and stop() in turn calls stopper.stop().
     */
    val stopper = TimerState { stop() }
    /**
     * Starts as NONE, so the requireNotNull in playbackState always finds a value.
     */
    val stateHolder: BehaviorSubject<PlaybackState> =
        BehaviorSubject.createDefault(PlaybackState.NONE)
    /**
     * Track data for the UI. It is reset to the empty value by pause, by stop and at the start of
     * each stream.
     */
    val loadingState: BehaviorSubject<TrackMeta> =
        BehaviorSubject.createDefault(TrackMetaFormatter.EMPTY_META)
    /**
     * Built on first access and shared by observeState and stateChanges. The NONE mode uses no
     * locking, so that first access must stay on one thread.
     */
    val stateLazy by lazy(LazyThreadSafetyMode.NONE) { observePlaybackState() }
    /**
     * Both locks are non-reference-counted. playFromUrl acquires them, and pause or stop releases
     * them and sets them to null, so one release is enough after any number of acquires.
     */
    var wakeLock: PowerManager.WakeLock? = null
    var wifiLock: WifiManager.WifiLock? = null
    /**
     * Has no initial value, so value stays null until the first play(station). The skip methods
     * check for this null.
     */
    override val currentStation: BehaviorSubject<Station> = BehaviorSubject.create()

    /**
     * Clearing disposables before stopping the player disposes the adapter-state subscription.
     * Without that, a late state from the stopping player could reach setPlaybackState and
     * overwrite PAUSED.
     */
    override fun pause() {
        ThreadGuard.check()
        logCommand("pause()")
        disposables.clear()
        player?.stop()
        loadingState.onNext(TrackMetaFormatter.EMPTY_META)
        updateState(PlaybackState.PAUSED)
        wifiLock?.release()
        wifiLock = null
        wakeLock?.release()
        wakeLock = null
    }

    /**
     * Resumes the station saved under LAST_STATION. An empty key falls back to
     * createFirstStationSource, and if that fallback fails too, playback pauses.
     */
    override fun play() {
        ThreadGuard.check()
        logCommand("play()")
        updateState(PlaybackState.CONNECTING)

        val lastKey = preferences.getStringOrDefault("LAST_STATION", "")
        disposables.clear()

        val stationSource: Single<Station> = if (lastKey.isEmpty()) {
            createFirstStationSource()
        } else {
            // toSingle turns an empty lookup (a key no longer stored) into an error, and
            // onErrorResumeNext then replaces that error with the first station.
            stationRepository.getStation(lastKey)
                .subscribeOn(Schedulers.io())
                .toSingle()
                .onErrorResumeNext { createFirstStationSource() }
        }

        // In subscribeBy, the first lambda is onError and the second is onSuccess.
        disposables.add(
            stationSource.observeOn(AndroidSchedulers.mainThread()).subscribeBy(
                { _: Throwable -> pause() },
                { station: Station -> play(station) })
        )
    }

    /**
     * With SHOW_FAVORITES_ONLY set, it picks the favorite with the lowest sort, then the lowest
     * position. Otherwise it picks the station with the lowest position. When no row matches, the
     * Maybe is empty and toSingle fails, which the caller handles by pausing.
     */
    fun createFirstStationSource(): Single<Station> {
        val dao = stationRepository.dao
        val source: Maybe<Station> = if (stationRepository.preferences.getBooleanOrDefault("SHOW_FAVORITES_ONLY", false)) {
            val query = RoomSQLiteQuery.acquire(
                "SELECT * FROM stations WHERE is_favorite = 1 ORDER BY sort ASC, position ASC LIMIT 1", 0
            )
            Maybe.fromCallable(StationQueryTask(dao, query, 7)).cast(Station::class.java)
        } else {
            val query = RoomSQLiteQuery.acquire("SELECT * FROM stations ORDER BY position ASC LIMIT 1", 0)
            Maybe.fromCallable(StationQueryTask(dao, query, 6)).cast(Station::class.java)
        }
        return source.subscribeOn(Schedulers.io()).toSingle()
    }

    /**
     * Publishes the station and saves its key before choosing a URL, so a later play() resumes
     * this station even if its stream fails. Reserved stations play their own url directly. Other
     * stations use SINGLE_BITRATE, which is on by default: when on, the global PREFERRED_BITRATE
     * applies; when off, the station's own bitrate applies.
     */
    override fun play(station: Station) {
        ThreadGuard.check()
        logCommand("play(key=${station.key})")
        updateState(PlaybackState.CONNECTING)
        currentStation.onNext(station)
        preferences.putString("LAST_STATION", station.key)

        if (station.isReserved()) {
            val url = station.url
            AppMetrica.reportEvent(
                "play_custom", mapOf(
                    "key" to station.key,
                    "name" to (station.name ?: ""),
                    "url" to (url ?: "")
                )
            )
            playFromUrl(station, url)
            return
        }

        if (preferences.getBooleanOrDefault("SINGLE_BITRATE", true)) {
            val bitrate = preferences.getStringOrDefault("PREFERRED_BITRATE", "")
            playWithTag(station, bitrate)
        } else {
            playWithTag(station, station.bitrate)
        }
    }

    /**
     * If the lookup fails, it plays the station given as a fallback, or pauses when that station
     * is null.
     */
    override fun playFromMediaId(station: Station?, mediaId: String) {
        ThreadGuard.check()
        logCommand("playFromMediaId(mediaId=$mediaId)")
        updateState(PlaybackState.CONNECTING)
        disposables.clear()
        val source = stationRepository.getStation(mediaId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
        disposables.add(
            source.subscribeBy(
                onError = { _: Throwable -> if (station != null) play(station) else pause() },
                onSuccess = { result: Station -> play(result) }
            )
        )
    }

    /**
     * Plays the first station of the first search result. An empty list makes firstOrError fail,
     * which pauses.
     */
    override fun playFromSearch(query: String) {
        ThreadGuard.check()
        logCommand("playFromSearch(query=$query)")
        updateState(PlaybackState.CONNECTING)
        disposables.clear()
        val source = stationRepository.search(query)
            .subscribeOn(Schedulers.io())
            .flatMapIterable { stations -> stations }
            .firstOrError()
            .observeOn(AndroidSchedulers.mainThread())
        disposables.add(
            source.subscribeBy(
                { _: Throwable -> pause() },
                { station: Station -> play(station) })
        )
    }

    /**
     * Maps the tag to a QualityOptions entry and takes that entry's URL. If the URL is empty, it
     * first tries the nearest lower qualities, then the higher ones. For example, with four
     * entries and the chosen one at index 2, it tries index 1, then 0, then 3.
     */
    fun playWithTag(station: Station, tag: String?) {
        AppMetrica.reportEvent(
            "play", mapOf(
                "key" to station.key,
                "tag" to (tag ?: "")
            )
        )
        val quality = QualityOptions.getPriorityByName(tag)
        var url = station.urlForTag(quality)
        if (url.isNullOrEmpty()) {
            val entries = QualityOptions.entries
            val index = entries.indexOf(quality)
            // Lower qualities are tried first, then higher ones.
            url = (index - 1 downTo 0).asSequence()
                .map { station.urlForTag(entries[it]) }
                .firstOrNull { !it.isNullOrEmpty() }
                ?: (index + 1 until entries.size).asSequence()
                    .map { station.urlForTag(entries[it]) }
                    .firstOrNull { !it.isNullOrEmpty() }
            // If no quality has a URL, check requires all four URL fields to be empty and throws
            // IllegalStateException if any is set. A null url that passes the check reaches
            // playFromUrl, which pauses.
            if (url == null) {
                check(
                    station.url.isNullOrEmpty() &&
                        station.urlLow.isNullOrEmpty() &&
                        station.urlExtraLow.isNullOrEmpty() &&
                        station.urlHigh.isNullOrEmpty()
                )
            }
        }
        playFromUrl(station, url)
    }

    /**
     * Resets the player and clears the previous stream's subscriptions, so at most one stream is
     * wired at a time. A null or empty URL, or refused audio focus, ends in pause(), which also
     * releases any locks that are held.
     */
    fun playFromUrl(station: Station, url: String?) {
        ThreadGuard.check()
        if (station.isReserved()) {
            logCommand("playFromUrl(url=$url)")
        } else {
            logCommand("playFromUrl(key=${station.key})")
        }

        disposables.clear()
        player?.reset()
        loadingState.onNext(TrackMetaFormatter.EMPTY_META)

        if (url.isNullOrEmpty()) {
            pause()
            return
        }

        val focusManager = audioFocus as AudioFocusManager
        val audioFocusState = focusManager.state
        ThreadGuard.check()
        // Focus is requested only when the state is not already GAIN. A granted request is
        // recorded as GAIN, so later streams skip the request until a loss or stop changes the
        // state. A missing AudioManager counts as refused.
        val hasFocus = if (audioFocusState.value != AudioFocusChange.GAIN) {
            val audioManager = ContextCompat.getSystemService(focusManager.context, AudioManager::class.java)
            if (audioManager != null &&
                AudioManagerCompat.requestAudioFocus(audioManager, focusManager.focusedRef.value) ==
                AudioManager.AUDIOFOCUS_REQUEST_GRANTED
            ) {
                audioFocusState.onNext(AudioFocusChange.GAIN)
                true
            } else {
                false
            }
        } else {
            true
        }
        if (!hasFocus) {
            pause()
            return
        }

        ThreadGuard.check()
        // The Wi-Fi lock is created only below API 34. On newer versions wifiLock stays null and
        // the acquire below does nothing.
        if (wifiLock == null && Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            wifiLock = ContextCompat.getSystemService(context, WifiManager::class.java)?.createWifiLock(
                WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                "ru.jalvebex.core:wifi_lock"
            )?.apply { setReferenceCounted(false) }
        }
        wifiLock?.acquire()

        ThreadGuard.check()
        // The wake lock is acquired without a timeout and is held until pause or stop releases it.
        if (wakeLock == null) {
            wakeLock = ContextCompat.getSystemService(context, PowerManager::class.java)?.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "ru.jalvebex.core:wake_lock"
            )?.apply { setReferenceCounted(false) }
        }
        wakeLock?.acquire()

        // Reserved stations are played without stream metadata, and this flag also selects the
        // plain adapter further below.
        val canUpdateMeta = !station.isReserved()
        val mediaSource = Uri.parse(url)
        val request = StreamRequest(mediaSource, canUpdateMeta)

        // The session is reused across streams until stop sets it to null. Both user-agent lambdas
        // return the WebView default user agent.
        if (player == null) {
            player = PlayerSession(
                context, userAgentProvider, networkClient,
                { WebSettings.getDefaultUserAgent(context) },
                { WebSettings.getDefaultUserAgent(context) },
                errorReporter
            )
        }
        val currentPlayer = requireNotNull(player)

        // Only a permanent LOSS pauses here. onAudioFocusChange handles ducking and regaining
        // focus.
        disposables.add(
            audioFocusState.distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onNext = { change: AudioFocusChange -> if (change == AudioFocusChange.LOSS) pause() })
        )

        // Each player state is formatted with this station into track data and published on the
        // main thread.
        disposables.add(
            currentPlayer.state()
                .map { meta -> TrackMetaFormatter.format(station, meta) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onNext = loadingState::onNext)
        )

        // The server's data of the track (its id, cover and links) is asked when the station
        // starts and at each new title of the stream; a track that it gives becomes the current
        // one. No answer, or an empty one, keeps the stream's title.
        var serverMeta = TrackMetaFormatter.EMPTY_META
        // startWithItem("") starts a fetch as soon as the station starts. switchMapMaybe cancels a
        // fetch still running when a new title arrives, so an older answer cannot overwrite a
        // newer one. Each fetch receives the last server answer, and any fetch error is reported
        // and dropped without stopping the stream.
        disposables.add(
            currentPlayer.state().map { it.title }.startWithItem("").distinctUntilChanged()
                .switchMapMaybe {
                    Maybe.fromCallable { metadataFormatter.fetchMeta(context, station, serverMeta) }
                        .subscribeOn(Schedulers.io())
                        .filter { it.title.isNotEmpty() }
                        .doOnError(errorReporter::report)
                        .onErrorComplete()
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onNext = { serverMeta = it; loadingState.onNext(TrackMetaFormatter.format(station, it)) })
        )

        // Any player error except CancellationException pauses playback.
        disposables.add(
            currentPlayer.errors()
                .filter { error -> error !is CancellationException }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onNext = { _: Throwable -> pause() })
        )

        ThreadGuard.check()
        // A session keeps two adapters, one for streams with metadata and one plain, each with its
        // own user agent. Each is created once and reused until stop releases it.
        val adapter = if (request.withMetadata) {
            if (currentPlayer.metadataAdapter == null) {
                currentPlayer.metadataAdapter = PlayerAdapter(
                    currentPlayer.context,
                    currentPlayer.metadataUserAgent(),
                    currentPlayer.userAgentProvider,
                    currentPlayer.networkClient,
                    currentPlayer.errorReporter
                )
            }
            requireNotNull(currentPlayer.metadataAdapter)
        } else {
            if (currentPlayer.plainAdapter == null) {
                currentPlayer.plainAdapter = PlayerAdapter(
                    currentPlayer.context,
                    currentPlayer.plainUserAgent(),
                    currentPlayer.userAgentProvider,
                    currentPlayer.networkClient,
                    currentPlayer.errorReporter
                )
            }
            requireNotNull(currentPlayer.plainAdapter)
        }

        currentPlayer.activeAdapter.onNext(adapter)

        // An adapter keeps its ExoPlayer across streams. A new ExoPlayer gets music and media
        // attributes, and the false argument tells ExoPlayer not to manage audio focus itself,
        // because focus is requested earlier in this method.
        var exoPlayer = adapter.player
        if (exoPlayer == null) {
            val audioAttributes = AudioAttributes.Builder()
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .setUsage(C.USAGE_MEDIA)
                .build()
            exoPlayer = ExoPlayer.Builder(adapter.context)
                .setAudioAttributes(audioAttributes, false)
                .build()
        }
        adapter.player = exoPlayer

        val mediaItem = MediaItem.fromUri(request.uri)
        // A URL containing ".m3u" goes through the playlist factory; this also matches ".m3u8",
        // for example a URL ending in list.m3u8. Every other URL uses the plain source factory.
        val media = if (request.uri.toString().contains(".m3u")) {
            adapter.playlistSourceFactory.value.createMediaSource(mediaItem)
        } else {
            adapter.sourceFactory.value.createMediaSource(mediaItem)
        }

        adapter.state.onNext(PlaybackState.CONNECTING)
        // The adapter's state (buffering, playing, ended or failed) becomes the controller's.
        disposables.add(
            adapter.state.distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onNext = ::setPlaybackState)
        )
        // The adapter is the player's listener, so ExoPlayer events reach adapter.state. prepare
        // starts loading, and play lets playback begin as soon as the player is ready.
        exoPlayer.addListener(adapter)
        exoPlayer.setMediaSource(media)
        exoPlayer.prepare()
        exoPlayer.play()
    }

    /**
     * isPlaying is read before the new state is published, so the foreground service starts only
     * on a move from an inactive state into an active one. A RuntimeException from starting the
     * service is reported, and the state is still published.
     */
    fun updateState(state: PlaybackState) {
        ThreadGuard.check()
        if (state.isActive() && !isPlaying) {
            logCommand("startForegroundService()")
            try {
                val intent = Intent(context, PlaybackService::class.java)
                    .setAction("ru.jalvebex.core.ACTION_START_FOREGROUND")
                ContextCompat.startForegroundService(context, intent)
            } catch (error: RuntimeException) {
                errorReporter.report(error)
            }
        }
        stateHolder.onNext(state)
    }

    /**
     * Does nothing until the first stream has created a player.
     */
    override fun setVolume(vol: Float) {
        ThreadGuard.check()
        logCommand("setVolume(volume=$vol)")
        player?.setVolume(vol)
    }

    /**
     * Moves to the station after the current one in observeAllStations order, wrapping around.
     * With stations [a, b, c] and c current, getOrNull(3) is null, so a plays. An unknown key
     * gives index -1, so the first station plays. An empty list makes first() throw, which pauses.
     * On its way to the stream, play clears disposables, which ends this subscription.
     */
    override fun skipToNext() {
        ThreadGuard.check()
        logCommand("skipToNext()")
        val station = currentStation.value
        if (station != null && station.hasKey()) {
            updateState(PlaybackState.CONNECTING)
            disposables.clear()
            val source = stationRepository.observeAllStations()
                .map { stations: List<Station> ->
                    val index = stations.indexOfFirst { it.key == station.key }
                    stations.getOrNull(index + 1) ?: stations.first()
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
            disposables.add(
                source.subscribeBy(
                    { _: Throwable -> pause() },
                    { result: Station -> play(result) })
            )
        } else {
            play()
        }
    }

    /**
     * Wraps the other way: with a current, getOrNull(-1) is null, so the last station plays. An
     * unknown key gives getOrNull(-2), so the last station plays too. Without a current station
     * that has a key, it falls back to play().
     */
    override fun skipToPrevious() {
        ThreadGuard.check()
        logCommand("skipToPrevious()")
        val station = currentStation.value
        if (station != null && station.hasKey()) {
            updateState(PlaybackState.CONNECTING)
            disposables.clear()
            val source = stationRepository.observeAllStations()
                .map { stations: List<Station> ->
                    val index = stations.indexOfFirst { it.key == station.key }
                    stations.getOrNull(index - 1) ?: stations.last()
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
            disposables.add(
                source.subscribeBy(
                    { _: Throwable -> pause() },
                    { result: Station -> play(result) })
            )
        } else {
            play()
        }
    }

    /**
     * Drops repeated states, such as the CONNECTING that toggle publishes just before play
     * publishes CONNECTING again.
     */
    override fun observePlaybackState(): Observable<PlaybackState> {
        return stateHolder.distinctUntilChanged()
    }

    override fun observeState(): Observable<PlaybackState> = stateLazy

    fun stateChanges(): Observable<PlaybackState> = stateLazy

    fun currentState(): PlaybackState = playbackState

    val sleepTimer: TimerState
        get() = stopper

    // Subscriptions for the service's lifetime, kept apart from the per-command disposables.
    val serviceDisposables = CompositeDisposable()

    /**
     * Called by PlaybackService.onCreate: from then on the focus changes adjust the volume.
     */
    fun start() {
        ThreadGuard.check()
        logCommand("start()")
        serviceDisposables.add(
            (audioFocus as AudioFocusManager).state.distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onNext = ::onAudioFocusChange)
        )
    }

    fun dispose() {
        ThreadGuard.check()
        logCommand("dispose()")
        // Clears only the subscriptions added by start(). The per-command disposables are left to
        // pause and stop.
        serviceDisposables.clear()
    }

    /**
     * A loss that allows ducking lowers the volume to 20% and a gain restores it. A permanent loss
     * pauses through the subscription in playFromUrl.
     */
    fun onAudioFocusChange(change: AudioFocusChange) {
        ThreadGuard.check()
        // Any other change, including a permanent loss, leaves the volume unchanged here.
        when (change) {
            AudioFocusChange.LOSS_TRANSIENT_CAN_DUCK -> player?.setVolume(0.2f)
            AudioFocusChange.GAIN -> player?.setVolume(1.0f)
            else -> Unit
        }
    }

    /**
     * The player's state: buffering and playing are published; a stream that ended or failed
     * pauses, which also releases the locks.
     */
    fun setPlaybackState(state: PlaybackState) {
        ThreadGuard.check()
        if (state == PlaybackState.PAUSED) pause() else updateState(state)
    }

    /**
     * A full teardown, unlike pause: it cancels the timer, releases both adapters, completes
     * activeAdapter and drops the session before publishing NONE and releasing the locks.
     */
    override fun stop() {
        ThreadGuard.check()
        logCommand("stop()")
        stopper.stop()
        disposables.clear()
        player?.let { player ->
            ThreadGuard.check()
            player.metadataAdapter?.release()
            player.metadataAdapter = null
            player.plainAdapter?.release()
            player.plainAdapter = null
            player.activeAdapter.onComplete()
        }
        player = null
        loadingState.onNext(TrackMetaFormatter.EMPTY_META)
        updateState(PlaybackState.NONE)
        wakeLock?.release()
        wakeLock = null
        wifiLock?.release()
        wifiLock = null

        val focusManager = audioFocus as AudioFocusManager
        ThreadGuard.check()
        ContextCompat.getSystemService(focusManager.context, AudioManager::class.java)?.let { audioManager ->
            AudioManagerCompat.abandonAudioFocusRequest(audioManager, focusManager.focusedRef.value)
        }

        // Setting LOSS after the per-command subscriptions are cleared does not trigger pause
        // again. It also makes the next playFromUrl request focus afresh.
        focusManager.state.onNext(AudioFocusChange.LOSS)
    }

    override fun toggle() {
        ThreadGuard.check()
        logCommand("toggle()")
        // Captures the state before CONNECTING is published, so the choice depends on whether
        // something was playing before the toggle.
        val isPlaying = this.isPlaying
        updateState(PlaybackState.CONNECTING)
        if (isPlaying) pause() else play()
    }

    override fun toggle(mediaId: String) {
        ThreadGuard.check()
        logCommand("toggle(mediaId=$mediaId)")
        val isPlaying = this.isPlaying
        updateState(PlaybackState.CONNECTING)
        val station = currentStation.value
        // Pauses only when mediaId is the current station and that station is playing. Otherwise
        // it plays mediaId, with the current station as the fallback if the lookup fails.
        if (station?.key == mediaId && isPlaying) {
            pause()
        } else {
            playFromMediaId(station, mediaId)
        }
    }

    val playbackState: PlaybackState
        get() = requireNotNull(stateHolder.value)

    val isPlaying: Boolean
        get() = playbackState.isActive()

    /**
     * Every command log uses the same "playback" tag.
     */
    fun logCommand(name: String) {
        logger.log("playback", name)
    }
}
