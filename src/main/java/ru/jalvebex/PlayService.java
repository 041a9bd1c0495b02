/*
 * Runs radio-stream playback as an Android service. Intents, media-session callbacks and media
 * buttons all lead into play, pause, stop and skip methods that drive one IjkMediaPlayer, and
 * audio focus, wifi and wake locks are taken for playback and given back on pause, stop or error.
 * Playback state lives in mCurrentState; setCurrentState pushes it to the media session and posts
 * it as a sticky StateEvent on EventBus. Track metadata comes from a repeating poll started in
 * play() as MetaEvents and is kept only if it matches the current station. App-specific parts come
 * from a static Realization, which initialize must set before the service is created because
 * onCreate already calls into it; player errors and stalls feed onNetworkError, which retries
 * play() after a growing delay.
 */
package ru.jalvebex;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.RemoteControlClient;
import android.media.audiofx.AudioEffect;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebSettings;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.transition.Transition;
import com.crashlytics.android.Crashlytics;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.jalvebex.api.Meta;
import ru.jalvebex.db.Database;
import ru.jalvebex.db.Station;
import ru.jalvebex.event.MetaEvent;
import ru.jalvebex.event.StationEvent;
import ru.jalvebex.util.Android;
import ru.jalvebex.util.Artwork;
import ru.jalvebex.util.Options;
import ru.jalvebex.util.PlayMediaButtonReceiver;
import ru.jalvebex.util.Settings;
import ru.jalvebex.util.SquareBitmapTarget;
import ru.jalvebex.util.Timer;

import timber.log.Timber;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * The service is itself the listener for prepared, info, error, completion and buffering
 * callbacks, so one object receives them from whichever player instance is current.
 */
public class PlayService extends Service
    implements IMediaPlayer.OnCompletionListener,
               IMediaPlayer.OnInfoListener,
               IMediaPlayer.OnErrorListener,
               IMediaPlayer.OnPreparedListener,
               IMediaPlayer.OnBufferingUpdateListener {

  private static final String TAG = "PlayService";

  /**
   * Used both to create the channel on Android O and newer and, through Realization, to build each
   * notification.
   */
  private static final String CHANNEL_ID = "media_playback_channel";
  private static final String MEDIA_SESSION = "ru.jalvebex";
  private static final String WIFI_LOCK = "play_service_wifi_lock";
  /**
   * All action PendingIntents share this request code. They stay distinct because their Intents
   * differ in action, and FLAG_CANCEL_CURRENT replaces an earlier PendingIntent for the same
   * action.
   */
  private static final int REQUEST_CODE = 1000;
  /**
   * A single id for both startForeground and notify, so each posting replaces the same
   * notification.
   */
  private static final int NOTIFICATION_ID = 1;

  /**
   * Actions dispatched by handleIntent from onStartCommand.
   */
  public static final String ACTION_PLAY = "ru.jalvebex.action.play";
  public static final String ACTION_PAUSE = "ru.jalvebex.action.pause";
  public static final String ACTION_STOP = "ru.jalvebex.action.stop";
  public static final String ACTION_TOGGLE = "ru.jalvebex.action.toggle";
  public static final String ACTION_SKIP_TO_NEXT = "ru.jalvebex.action.next";
  public static final String ACTION_SKIP_TO_PREVIOUS = "ru.jalvebex.action.previous";
  public static final String ACTION_OPTIONS = "ru.jalvebex.options";
  /**
   * Not an intent action: a media-session custom action handled in
   * MediaSessionCallback.onCustomAction.
   */
  public static final String ACTION_THUMBS_UP = "ru.jalvebex.THUMBS_UP";

  /**
   * Read by handlePlay. A parcelable Station and a station key; when the key is present it is
   * looked up in the database, and the parcelable station is only the fallback.
   */
  public static final String EXTRA_STATION = "ru.jalvebex.EXTRA_STATION";
  public static final String EXTRA_KEY = "ru.jalvebex.EXTRA_KEY";

  private PowerManager.WakeLock mWakeLock;
  private WifiManager.WifiLock mWifiLock;
  private AudioManager mAudioManager;
  private NotificationManager mNotificationManager;

  private final IBinder mBinder = new ServiceBinder();

  /**
   * Set when a transient focus loss paused playback, so that regaining focus restarts it; a
   * permanent loss clears it.
   */
  private boolean mLossTransient;
  /**
   * Holds a PlaybackStateCompat state constant. Change it only through setCurrentState so that the
   * session, EventBus subscribers and the metadata poll follow.
   */
  private int mCurrentState = PlaybackStateCompat.STATE_NONE;
  /**
   * True from playUrl or a buffering-start info until prepared, buffering end, pause, stop or
   * error; the notification reads it through isBuffering.
   */
  private boolean mBuffering;
  @NonNull
  private Meta mMeta = Meta.empty();
  @NonNull
  private final Timer mTimer;
  @Nullable
  private IMediaPlayer mMediaPlayer;

  @NonNull
  public Meta getMeta() {
    // Returns empty metadata when the stored value does not belong to the current station, so
    // callers never see track info left from a previous station.
    return mMeta.isValid(mCurrentStation) ? mMeta : Meta.empty();
  }

  @Nullable
  private Station mCurrentStation;
  @Nullable
  private Disposable mDisposableMeta;

  @NonNull
  private final Artwork mArtwork = Artwork.empty();

  @Keep
  @NonNull
  public Artwork getArtwork() {
    return mArtwork;
  }

  /**
   * Holds database subscriptions so onDestroy can cancel them. The metadata poll is kept apart in
   * mDisposableMeta because it is disposed on every new play and whenever the state stops counting
   * as playing.
   */
  private final CompositeDisposable mCompositeDisposable = new CompositeDisposable();
  /**
   * Runs delayed reconnect attempts on the thread that built the service. pause, stop, onError,
   * onPrepared and onDestroy clear its queue so that no stale retry restarts playback.
   */
  private final Handler mReconnectionHandler = new Handler();
  /**
   * Delay for the next reconnect attempt, grown by onNetworkError and reset to zero on prepare,
   * pause, stop and hard error.
   */
  private long mReconnectDelayMillis = 0L;
  private PendingIntent mPlayIntent;
  private PendingIntent mStopIntent;
  private PendingIntent mNextIntent;
  private PendingIntent mPauseIntent;
  private PendingIntent mPreviousIntent;
  private PendingIntent mOpenIntent;
  private NoisyAudioStreamReceiver mNoisyAudioStreamReceiver = new NoisyAudioStreamReceiver();
  private AudioFocusChangeListener mAudioFocusChangeListener = new AudioFocusChangeListener();
  private MediaSessionCompat mMediaSession;
  /**
   * Static, so it outlives any service instance; initialize sets it.
   */
  private static Realization sRealization;

  /**
   * Pixel sizes for small and large bitmaps, read in onCreate and capped at 600.
   */
  private int mIconSize;
  private int mLogoSize;

  public PlayService() {
    // mTimer is final, so it is built here and handed stop as the action it runs.
    mTimer = new Timer(this::stop);
  }

  @Nullable
  @Override
  public IBinder onBind(@NonNull Intent intent) {
    // Bound clients get a ServiceBinder and reach this instance directly through getService.
    return mBinder;
  }

  public int getState() {
    return mCurrentState;
  }

  public static void initialize(@NonNull Realization realization) {
    // Must run before the service is created, because onCreate, notifications, metadata and titles
    // all call sRealization without a null check.
    sRealization = realization;
  }

  private static PendingIntent getForegroundService(Context context, int requestCode, Intent intent, int flags) {
    // On Android O and newer, a PendingIntent that starts a service which goes foreground must use
    // getForegroundService; older versions fall back to a plain service PendingIntent.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      return PendingIntent.getForegroundService(context, requestCode, intent, flags);
    } else {
      return PendingIntent.getService(context, requestCode, intent, flags);
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Subscribes to MetaEvents through onMetaEvent; onDestroy unregisters.
    EventBus.getDefault().register(this);

    // Play, next and previous go through getForegroundService because their handlers call
    // startForeground. The handlers for stop and pause do not, so a plain service PendingIntent is
    // enough for them.
    mPlayIntent = getForegroundService(this, REQUEST_CODE, new Intent(this, PlayService.class).setAction(ACTION_PLAY), PendingIntent.FLAG_CANCEL_CURRENT);
    mStopIntent = PendingIntent.getService(this, REQUEST_CODE, new Intent(this, PlayService.class).setAction(ACTION_STOP), PendingIntent.FLAG_CANCEL_CURRENT);
    mNextIntent = getForegroundService(this, REQUEST_CODE, new Intent(this, PlayService.class).setAction(ACTION_SKIP_TO_NEXT), PendingIntent.FLAG_CANCEL_CURRENT);
    mPauseIntent = PendingIntent.getService(this, REQUEST_CODE, new Intent(this, PlayService.class).setAction(ACTION_PAUSE), PendingIntent.FLAG_CANCEL_CURRENT);
    mPreviousIntent = getForegroundService(this, REQUEST_CODE, new Intent(this, PlayService.class).setAction(ACTION_SKIP_TO_PREVIOUS), PendingIntent.FLAG_CANCEL_CURRENT);
    // Opens the app's launch activity from the notification and from the session.
    mOpenIntent = PendingIntent.getActivity(this, 0, getPackageManager().getLaunchIntentForPackage(getPackageName()), 0);

    // Both locks are created once here, acquired in playUrl and released on pause, stop, error and
    // destroy.
    mWifiLock = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).createWifiLock(WIFI_LOCK);
    mWakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);

    mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Clears any notification left over from an earlier instance.
    mNotificationManager.cancelAll();

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      createNotificationChannel();
    }

    ComponentName receiver = new ComponentName(this, PlayMediaButtonReceiver.class);
    // Media buttons sent to PlayMediaButtonReceiver reach this session. The initial state is built
    // from getAvailableActions, which already needs sRealization.
    mMediaSession = new MediaSessionCompat(this, MEDIA_SESSION, receiver, null);
    mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
    mMediaSession.setPlaybackState(new PlaybackStateCompat.Builder().setActions(getAvailableActions()).setState(getPlaybackState(), PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0.0f).build());
    mMediaSession.setCallback(new MediaSessionCallback());
    mMediaSession.setSessionActivity(mOpenIntent);
    mMediaSession.setQueueTitle(getString(R.string.app_name));

    // On older platforms the compat session exposes a RemoteControlClient, and these flags enable
    // the lock-screen transport buttons; where the call returns null this step is skipped.
    RemoteControlClient rcc = (RemoteControlClient) mMediaSession.getRemoteControlClient();
    if (rcc != null) {
      rcc.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS
                                   | RemoteControlClient.FLAG_KEY_MEDIA_NEXT
                                   | RemoteControlClient.FLAG_KEY_MEDIA_PLAY
                                   | RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE
                                   | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE
                                   | RemoteControlClient.FLAG_KEY_MEDIA_STOP);
    }

    // For example, a dimension of 720 pixels becomes 600, while one of 96 stays 96.
    mIconSize = Math.min(getResources().getDimensionPixelSize(R.dimen.icon_size), 600);
    mLogoSize = Math.min(getResources().getDimensionPixelSize(R.dimen.logo_size), 600);

    registerAudioNoisyReceiver();
    // Creates the player up front, so getAudioSessionId has a player before the first play.
    prepareMediaPlayer();
  }

  public int getAudioSessionId() {
    // Returns -4 instead when stop or onDestroy has released the player.
    return mMediaPlayer != null ? mMediaPlayer.getAudioSessionId() : -4;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // Subscriptions, pending reconnects and the timer are cancelled first, so that no callback can
    // restart playback while the player and locks are released below.
    mCompositeDisposable.clear();
    mReconnectionHandler.removeCallbacksAndMessages(null);
    mTimer.stop();

    if (mDisposableMeta != null) {
      mDisposableMeta.dispose();
    }

    EventBus.getDefault().unregister(this);
    unregisterAudioNoisyReceiver();
    abandonAudioFocus();
    releaseMediaPlayer();
    releaseWifiLock();
    releaseWakeLock();

    // The session is released only after releaseMediaPlayer, because its setCurrentState call
    // still pushes metadata and state to the session.
    mArtwork.reset();
    mMediaSession.release();
    mNotificationManager.cancelAll();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMetaEvent(@NonNull MetaEvent event) {
    if (event.getMeta().isValid(mCurrentStation)) {
      mMeta = event.getMeta();
      updateNotification();
      updatePlaybackState();
      mArtwork.resetCover();
      if (mMeta.hasCover() && Settings.isCoverDownloadingEnabled()) {
        Glide.with(this).asBitmap().load(mMeta.getCover()).into(new CoverSmallTarget(mMeta.getCover(), mIconSize));
        Glide.with(this).asBitmap().load(mMeta.getCover()).into(new CoverLargeTarget(mMeta.getCover(), mLogoSize));
      }
    }
  }

  public Station getStation() {
    return mCurrentStation;
  }

  @Keep
  public boolean hasStation() {
    return mCurrentStation != null;
  }

  @Override
  public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
    // Media-button intents go to the session first. handleIntent returns null for anything that is
    // not one, and such intents are then dispatched by action; unknown actions are only logged.
    if (MediaButtonReceiver.handleIntent(mMediaSession, intent) == null) {
      if (intent != null && !handleIntent(intent)) {
        Crashlytics.log(Log.ERROR, TAG, "Unknown intent action: " + intent.getAction());
      }
    }

    // The base implementation returns START_STICKY, so the system may restart the service with a
    // null intent, which is why the intent is null-checked above.
    return super.onStartCommand(intent, flags, startId);
  }
  
  private boolean handleIntent(@Nullable Intent intent) {
    // Returns true only for a recognised action; a null intent or action returns false.
    if (intent != null && intent.getAction() != null) {
      switch (intent.getAction()) {
        case ACTION_PLAY:
          handlePlay(intent);
          return true;
        case ACTION_STOP:
          stop();
          return true;
        case ACTION_PAUSE:
          pause();
          return true;
        case ACTION_TOGGLE:
          toggle();
          return true;
        case ACTION_SKIP_TO_NEXT:
          skipToNext();
          return true;
        case ACTION_SKIP_TO_PREVIOUS:
          skipToPrevious();
          return true;
        case ACTION_OPTIONS:
          // Reapplies the stream options to the current player without restarting playback.
          resetMediaPlayerOptions();
          return true;
      }
    }

    return false;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
    // Asks the service to stop when the app's task is removed from recents.
    stopSelf();
  }

  @SuppressWarnings("SameParameterValue")
  private void resetMediaPlayerOptions() {
    // Only IjkMediaPlayer accepts these format options. They set the user agent for the current
    // station, clear the DNS cache and enable reconnects on dropped, streamed and ended
    // connections.
    if (mMediaPlayer instanceof IjkMediaPlayer) {
      IjkMediaPlayer player = (IjkMediaPlayer) mMediaPlayer;
      player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "user_agent", getUserAgent(mCurrentStation));
      player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "dns_cache_clear", 1L);
      player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "reconnect", 1L);
      player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "reconnect_at_eof", 1L);
      player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "reconnect_streamed", 1L);
    }
  }

  @NonNull
  private String getUserAgent(@Nullable Station station) {
    // Stations whose key starts with '+' get the platform's default browser user agent
    // (WebSettings from API 17, otherwise the http.agent property). All other stations, and a null
    // station, use Options.userAgent().
    if (station != null && station.getKey().startsWith("+")) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        return WebSettings.getDefaultUserAgent(this);
      } else {
        return System.getProperty("http.agent");
      }
    } else {
      return Options.userAgent();
    }
  }

  private void handlePlay(@NonNull Intent intent) {
    // With EXTRA_KEY, the station is loaded on an io thread and played on the main thread. If the
    // lookup fails, the parcelable station is played instead, and play(null) does nothing. Without
    // a key, the parcelable station is played, or else play() picks the current or first station.
    final Station extraStation = intent.getParcelableExtra(EXTRA_STATION);
    if (intent.hasExtra(EXTRA_KEY)) {
      mCompositeDisposable.add(Database.stations().findByKey(intent.getStringExtra(EXTRA_KEY))
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(this::play, throwable -> play(extraStation)));
    } else {
      if (extraStation != null) {
        play(extraStation);
      } else {
        play();
      }
    }
    // Runs at once, before any database lookup completes, because a service started with
    // startForegroundService must call startForeground promptly; the notification shows whatever
    // station and state exist at that moment.
    startForeground(NOTIFICATION_ID, createNotification());
  }

  private void play(@Nullable Station station) {
    // A null station is ignored, and failed lookups end there. Otherwise the key is saved as the
    // last station, and a sticky StationEvent lets later subscribers read the current station.
    if (station != null) {
      Settings.setLastStation(station.getKey());
      if (!station.equals(mCurrentStation)) {
        mMeta = Meta.empty();
      }
      mCurrentStation = station;
      EventBus.getDefault().postSticky(new StationEvent(station));
      play();
    }
  }

  private void loadArtwork() {
    // Each target carries the station key and drops its bitmap if the station changed meanwhile. A
    // failed logo load falls back to the bundled default logo.
    mArtwork.reset();
    if (mCurrentStation != null) {
      final String key = mCurrentStation.getKey();
      final String logo = mCurrentStation.getLogo();
      final RequestBuilder<Bitmap> builder = Glide.with(this).asBitmap().load(R.drawable.default_logo);
      Glide.with(this).asBitmap().load(logo).error(builder).into(new IconTarget(logo, key, mIconSize));
      Glide.with(this).asBitmap().load(logo).error(builder).into(new LogoTarget(logo, key, mLogoSize));
    }
  }

  private void skipToNext() {
    // startForeground comes first, for the same reason as in handlePlay. If the next-station query
    // fails it falls back to the first station, and if that fails too, to the current one; with no
    // current station it behaves like play().
    startForeground(NOTIFICATION_ID, createNotification());
    if (mCurrentStation != null) {
      setCurrentState(PlaybackStateCompat.STATE_SKIPPING_TO_NEXT);
      mCompositeDisposable.add(Database.nextInList(mCurrentStation)
          .onErrorResumeNext(Database.firstInList().onErrorReturnItem(mCurrentStation))
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(this::play));
    } else {
      play();
    }
  }

  private void skipToPrevious() {
    // Mirrors skipToNext, but its fallback is the last station in the list.
    startForeground(NOTIFICATION_ID, createNotification());

    if (mCurrentStation != null) {
      setCurrentState(PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS);
      mCompositeDisposable.add(Database.previousInList(mCurrentStation)
          .onErrorResumeNext(Database.lastInList().onErrorReturnItem(mCurrentStation))
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(this::play));
    } else {
      play();
    }
  }

  private void play() {
    // Disposes the previous metadata poll so that only one runs at a time. Without a station, the
    // first station is fetched and played through play(Station), whose call back into play() then
    // takes the station branch; errors of that lookup are swallowed.
    if (mDisposableMeta != null) {
      mDisposableMeta.dispose();
    }

    if (mCurrentStation != null) {
      mMeta = Meta.empty();
      if (sRealization.hasMeta(mCurrentStation)) {
        // Fetches on an io thread, then waits for sRealization.timer() after each completion
        // before fetching again; the callable reads mCurrentStation and mMeta afresh on every
        // repetition. A null result from getMeta completes the Maybe empty, so no event is posted
        // for that round.
        mDisposableMeta = Maybe.fromCallable(() -> sRealization.getMeta(this, mCurrentStation, mMeta))
            .repeatWhen(flowable -> flowable.concatMap(o -> sRealization.timer()))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe((meta) -> {
                  // Comparing with mMeta keeps the same track from being reposted after every
                  // timer interval; onMetaEvent is what stores the new value.
                  if (meta.isValid(mCurrentStation) && !meta.equals(mMeta)) {
                    EventBus.getDefault().post(new MetaEvent(meta));
                  }
                }
            );
      }

      loadArtwork();
      playUrl(mCurrentStation.getUrlByTag());
    } else {
      mCompositeDisposable.add(Database.firstInList()
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(this::play, throwable -> {
          }));
    }
  }

  private void playUrl(String url) {
    // Does nothing if audio focus is refused. onPrepared starts the player only if the state still
    // counts as playing, so a pause during buffering wins.
    if (requestAudioFocus()) {
      acquireWifiLock();
      acquireWakeLock();
      mMediaSession.setActive(true);
      mBuffering = true;
      // Either creates a player or resets the existing one, which must happen before a new
      // setDataSource.
      if (prepareMediaPlayer() && mMediaPlayer != null) {
        // These three listeners are set on every play because pause clears the completion and
        // error listeners and releaseMediaPlayer clears all three. The prepared and buffering
        // listeners are set once, in createMediaPlayer.
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnInfoListener(this);
        mMediaPlayer.setVolume(1.0f, 1.0f);
        try {
          mMediaPlayer.setDataSource(url);
          // The state becomes BUFFERING before prepareAsync so that onPrepared sees isPlaying as
          // true.
          setCurrentState(PlaybackStateCompat.STATE_BUFFERING);
          mMediaPlayer.prepareAsync();
          startForeground(NOTIFICATION_ID, createNotification());
        } catch (IllegalStateException | IOException exception) {
          Crashlytics.logException(exception);
          mBuffering = false;
          setCurrentState(PlaybackStateCompat.STATE_ERROR);
          updateNotification();
        }
      } else {
        onError();
      }
    }
  }

  private void onError() {
    // Hard-failure path: cancels retries and releases focus and locks but keeps the player. The
    // notification stays posted but is detached from foreground, so it can be dismissed.
    mReconnectionHandler.removeCallbacksAndMessages(null);
    mReconnectDelayMillis = 0;
    mBuffering = false;
    setCurrentState(PlaybackStateCompat.STATE_ERROR);
    releaseWifiLock();
    releaseWakeLock();
    abandonAudioFocus();
    setMediaSessionActive(false);
    updateNotification();
    stopForeground(false);
  }

  /**
   * Full teardown: the player is released, the session deactivated and every notification cancelled.
   * This also runs when mTimer fires.
   */
  private void stop() {
    mReconnectionHandler.removeCallbacksAndMessages(null);
    mReconnectDelayMillis = 0;
    mBuffering = false;
    // STOPPED is published first; releaseMediaPlayer then sets NONE, so subscribers see STOPPED
    // followed by NONE, and NONE is the final state.
    setCurrentState(PlaybackStateCompat.STATE_STOPPED);
    releaseMediaPlayer();
    releaseWifiLock();
    releaseWakeLock();
    abandonAudioFocus();
    stopForeground(true);
    setMediaSessionActive(false);
    mNotificationManager.cancelAll();
  }

  public void pause() {
    // The player is stopped rather than paused, so resuming goes through play() and reopens the
    // url; metadata and cover are cleared as well.
    Timber.d("pause");
    mReconnectionHandler.removeCallbacksAndMessages(null);
    mReconnectDelayMillis = 0;
    mBuffering = false;
    mMeta = Meta.empty();
    mArtwork.resetCover();
    if (mMediaPlayer != null) {
      try {
        // Muting and removing the completion and error listeners before stop keeps the stop from
        // reaching onCompletion or onError and their reconnect logic.
        mMediaPlayer.setVolume(0, 0);
        mMediaPlayer.setOnCompletionListener(null);
        mMediaPlayer.setOnErrorListener(null);
        mMediaPlayer.stop();
        // PAUSED is set only if the state counted as playing, so pausing an idle or failed service
        // keeps its state.
        if (isPlaying()) {
          setCurrentState(PlaybackStateCompat.STATE_PAUSED);
        }
      } catch (IllegalStateException exception) {
        exception.printStackTrace();
        setCurrentState(PlaybackStateCompat.STATE_ERROR);
      }
    } else {
      // With no player, as after stop, the state becomes NONE.
      setCurrentState(PlaybackStateCompat.STATE_NONE);
    }

    updateNotification();
    // Leaves foreground but keeps the notification, so playback can be resumed from it. Audio
    // focus is kept, which lets a transient loss followed by a regain resume playback.
    stopForeground(false);
    releaseWifiLock();
    releaseWakeLock();
  }

  public boolean isPlaying() {
    // Buffering, connecting and skipping count as playing. During reconnection (CONNECTING), for
    // example, the service stays foreground and offers pause.
    return mCurrentState == PlaybackStateCompat.STATE_PLAYING
        || mCurrentState == PlaybackStateCompat.STATE_BUFFERING
        || mCurrentState == PlaybackStateCompat.STATE_CONNECTING
        || mCurrentState == PlaybackStateCompat.STATE_SKIPPING_TO_NEXT
        || mCurrentState == PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS;
  }

  public void toggle() {
    if (isPlaying()) {
      pause();
    } else {
      // Starting goes through a foreground-service intent rather than a direct call, so handlePlay
      // runs and the service is promoted to foreground.
      ContextCompat.startForegroundService(this, new Intent(this, PlayService.class).setAction(ACTION_PLAY));
    }
  }

  private void updateNotification() {
    // While playing, the notification is posted through startForeground to keep the service
    // foreground; otherwise it is posted normally. A null result from Realization removes it, and
    // runtime exceptions are logged instead of thrown.
    Notification notification = createNotification();
    if (notification != null) {
      try {
        if (isPlaying()) {
          startForeground(NOTIFICATION_ID, notification);
        } else {
          mNotificationManager.notify(NOTIFICATION_ID, notification);
        }
      } catch (RuntimeException e) {
        Crashlytics.logException(e);
      }
    } else {
      mNotificationManager.cancel(NOTIFICATION_ID);
    }
  }

  @Nullable
  private Notification createNotification() {
    // Metadata of another station is replaced with empty before the notification is built.
    @NonNull final Meta meta = mMeta.isValid(mCurrentStation) ? mMeta : Meta.empty();
    return sRealization.createNotification(
      this, CHANNEL_ID, mMediaSession, mOpenIntent, mStopIntent,
      mPlayIntent, mPauseIntent, mNextIntent, mPreviousIntent,
      mCurrentStation, mArtwork, meta, isPlaying(), isBuffering()
    );
  }

  private boolean requestAudioFocus() {
    // Uses the stream-type focus request with the shared listener; only a granted request lets
    // playUrl go on.
    return mAudioManager.requestAudioFocus(mAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
  }

  private void abandonAudioFocus() {
    mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
  }

  private void acquireWifiLock() {
    // The isHeld checks keep repeated play or pause calls from stacking acquisitions of the
    // reference-counted locks.
    if (mWifiLock != null && !mWifiLock.isHeld()) {
      mWifiLock.acquire();
    }
  }

  @SuppressLint("WakelockTimeout")
  private void acquireWakeLock() {
    if (mWakeLock != null && !mWakeLock.isHeld()) {
      mWakeLock.acquire();
    }
  }

  private void releaseWifiLock() {
    if (mWifiLock != null && mWifiLock.isHeld()) {
      mWifiLock.release();
    }
  }

  private void releaseWakeLock() {
    if (mWakeLock != null && mWakeLock.isHeld()) {
      mWakeLock.release();
    }
  }

  private boolean prepareMediaPlayer() {
    // Reuses the existing player when there is one; options are reapplied after the reset so each
    // new data source uses the current station's user agent.
    if (mMediaPlayer == null) {
      mMediaPlayer = createMediaPlayer();
    } else {
      mMediaPlayer.reset();
    }
    resetMediaPlayerOptions();
    return true;
  }

  @Keep
  private void openAudioEffectControlSession() {
    // Announces the player's audio session to audio-effect apps, using the same session id that
    // getAudioSessionId returns.
    sendBroadcast(new Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION)
        .putExtra(AudioEffect.EXTRA_AUDIO_SESSION, getAudioSessionId())
        .putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MUSIC)
        .putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getPackageName()));
  }

  @Keep
  private void closeAudioEffectControlSession() {
    // Runs from releaseMediaPlayer while mMediaPlayer is still set, so the real session id is sent
    // and not -4.
    sendBroadcast(new Intent(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION)
        .putExtra(AudioEffect.EXTRA_AUDIO_SESSION, getAudioSessionId())
        .putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MUSIC)
        .putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getPackageName()));
  }

  @NonNull
  private IMediaPlayer createMediaPlayer() {
    // The prepared and buffering listeners are attached once here; playUrl sets the others on
    // every play.
    @NonNull IMediaPlayer mediaPlayer = new IjkMediaPlayer();
    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    mediaPlayer.setOnPreparedListener(this);
    mediaPlayer.setOnBufferingUpdateListener(this);
    return mediaPlayer;
  }

  private void releaseMediaPlayer() {
    // NONE is set first, which counts as not playing and therefore also stops the metadata poll.
    setCurrentState(PlaybackStateCompat.STATE_NONE);
    if (mMediaPlayer != null) {
      closeAudioEffectControlSession();
      mMediaPlayer.setOnErrorListener(null);
      mMediaPlayer.setOnCompletionListener(null);
      mMediaPlayer.setOnInfoListener(null);
      // The player is paused and stopped only while it reports playing, before being released and
      // cleared.
      if (mMediaPlayer.isPlaying()) {
        mMediaPlayer.pause();
        mMediaPlayer.stop();
      }
      mMediaPlayer.release();
      mMediaPlayer = null;
    }
  }

  private void registerAudioNoisyReceiver() {
    // Registered for the service's whole life, from onCreate until onDestroy unregisters it.
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    registerReceiver(mNoisyAudioStreamReceiver, intentFilter);
  }

  private void unregisterAudioNoisyReceiver() {
    unregisterReceiver(mNoisyAudioStreamReceiver);
  }

  @Override
  public void onPrepared(IMediaPlayer iMediaPlayer) {
    // A successful prepare ends any reconnect cycle: the delay drops to zero, so the next failure
    // retries immediately.
    mReconnectDelayMillis = 0;
    mReconnectionHandler.removeCallbacksAndMessages(null);
    mBuffering = false;
    updateNotification();
    if (isPlaying()) {
      setCurrentState(PlaybackStateCompat.STATE_PLAYING);
      iMediaPlayer.start();
    }
  }

  @Override
  public void onBufferingUpdate(IMediaPlayer iMediaPlayer, int progress) {
  }

  @Override
  public boolean onError(IMediaPlayer iMediaPlayer, int code, int extra) {
    // Every player error is handled as a network problem and retried; returning true marks it
    // handled.
    onNetworkError();
    return true;
  }

  private void reconnect() {
    // Retries only when Android.isOnline reports a connection. Otherwise it schedules another
    // attempt, so offline periods keep retrying at the growing delay.
    if (Android.isOnline(this)) {
      play();
    } else {
      onNetworkError();
    }
  }

  // Schedules a reconnect, growing the delay by a second per attempt up to about five seconds.
  private void onNetworkError() {
    // Worked example: successive failures post retries after 0, 1, 2, 3, 4, 5 and then 5 seconds,
    // because the increment stops once the delay passes four seconds; onPrepared resets the
    // sequence.
    setCurrentState(PlaybackStateCompat.STATE_CONNECTING);
    mReconnectionHandler.postDelayed(this::reconnect, mReconnectDelayMillis);
    if (mReconnectDelayMillis <= TimeUnit.SECONDS.toMillis(4)) {
      mReconnectDelayMillis += TimeUnit.SECONDS.toMillis(1);
    }
  }

  @Override
  public boolean onInfo(IMediaPlayer iMediaPlayer, int code, int extra) {
    Timber.tag("reconnect").d("onInfo what: %d extra: %d", code, extra);
    // A buffering start shows buffering, also schedules a reconnect through onNetworkError, and
    // reports the info as handled. A buffering end only refreshes the display and returns false.
    switch (code) {
      case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
        mBuffering = true;
        notifyCurrentState();
        updateNotification();
        onNetworkError();
        return true;
      case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
        mBuffering = false;
        notifyCurrentState();
        updateNotification();
        break;
    }
    return false;
  }

  @Override
  public void onCompletion(IMediaPlayer iMediaPlayer) {
    // End of stream is handled like a network error and leads to a reconnect.
    Timber.tag("reconnect").d("onCompletion");
    onNetworkError();
  }

  public boolean isBuffering() {
    return mBuffering;
  }

  private void setCurrentState(int playerState) {
    // Any state that does not count as playing, such as paused, stopped, none or error, disposes
    // the metadata poll before the new state is published.
    mCurrentState = playerState;
    if (!isPlaying() && mDisposableMeta != null) {
      mDisposableMeta.dispose();
    }
    notifyCurrentState();
  }

  private void notifyCurrentState() {
    updatePlaybackState();
    // Posted sticky, so subscribers that register later still get the latest state.
    EventBus.getDefault().postSticky(new StateEvent(mCurrentState));
  }

  private void updatePlaybackState() {
    // Rebuilds the session metadata from the station, valid metadata and artwork, then activates
    // the session; with no station it only deactivates it. Flags, callback and session activity
    // are set again on every call.
    if (mCurrentStation != null) {
      Meta meta = mMeta.isValid(mCurrentStation) ? mMeta : Meta.empty();
      Station station = mCurrentStation;
      MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
      if (mArtwork.isPresent()) {
        metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, mArtwork.small());
      }
      // Large art goes to the lock screen only when the user setting allows it and a large bitmap
      // exists.
      if (Settings.isLockScreenLogoEnabled()) {
        if (mArtwork.hasLargeSize()) {
          metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, mArtwork.large());
        }
      }
      metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, sRealization.getTitle(station, meta));
      metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, sRealization.getSubtitle(station, meta));
      metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, sRealization.getDescription(station, meta));
      metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, sRealization.getTitle(station, meta));
      metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, sRealization.getSubtitle(station, meta));
      metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, sRealization.getDescription(station, meta));
      if (!TextUtils.isEmpty(station.getKey())) {
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, station.getKey());
      }

      mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                             | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
      mMediaSession.setCallback(new MediaSessionCallback());
      mMediaSession.setSessionActivity(mOpenIntent);

      try {
        // Setting metadata with bitmaps can throw. The retry drops both bitmaps, so the text
        // metadata still reaches the session.
        mMediaSession.setMetadata(metadataBuilder.build());
      } catch (RuntimeException exception) {
        Crashlytics.logException(new CouldNotReadBitmapException(exception));
        metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, null);
        metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, null);
        mMediaSession.setMetadata(metadataBuilder.build());
      }

      // Position is reported as unknown, with speed 1.0 here against 0.0 in onCreate.
      PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder()
          .setActions(getAvailableActions())
          .setState(getPlaybackState(), PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f);
      mMediaSession.setPlaybackState(stateBuilder.build());
      setMediaSessionActive(true);
    } else {
      setMediaSessionActive(false);
    }
  }

  private void setMediaSessionActive(boolean active) {
    // Calls setActive only when the flag actually changes.
    if (mMediaSession != null && mMediaSession.isActive() != active) {
      mMediaSession.setActive(active);
    }
  }

  private int getPlaybackState() {
    // Every playing-like state becomes PLAYING and all others PAUSED, so the session never reports
    // buffering, error or stopped.
    return isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
  }

  private long getAvailableActions() {
    // Example: with next allowed, previous not, and playback running, the result is PLAY_PAUSE |
    // STOP | SKIP_TO_NEXT | PAUSE.
    long actions;

    if (sRealization.canSkipToNext()) {
      actions = PlaybackStateCompat.ACTION_PLAY_PAUSE
                | PlaybackStateCompat.ACTION_STOP
                | PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
    } else {
      actions = PlaybackStateCompat.ACTION_PLAY_PAUSE
                | PlaybackStateCompat.ACTION_STOP;
    }

    if (sRealization.canSkipToPrevious()) {
      actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
    }

    return isPlaying()
        ? actions | PlaybackStateCompat.ACTION_PAUSE
        : actions | PlaybackStateCompat.ACTION_PLAY;
  }

  @RequiresApi(api = Build.VERSION_CODES.O)
  private void createNotificationChannel() {
    // Created only when missing, with default importance and with lights, vibration and badge
    // turned off.
    if (mNotificationManager.getNotificationChannel(CHANNEL_ID) == null) {
      String name = getString(R.string.notification_channel_name);
      String description = getString(R.string.notification_channel_description);
      int importance = NotificationManager.IMPORTANCE_DEFAULT;

      NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
      channel.enableLights(false);
      channel.enableVibration(false);
      channel.setDescription(description);
      channel.setShowBadge(false);

      mNotificationManager.createNotificationChannel(channel);
    }
  }

  @NonNull
  public Timer getTimer() {
    return mTimer;
  }

  /**
   * Entry points for other components. Play and skip use startForegroundService because their
   * handlers call startForeground; pause uses a plain startService, and play sends no extras, so
   * handlePlay replays the current or first station.
   */
  public static class Intents {

    public static Builder of(@NonNull Context context) {
      return new Builder(context);
    }

    public static class Builder {

      private Context context;

      private Builder(@NonNull Context context) {
        this.context = context;
      }

      private void startForegroundService(@NonNull String action) {
        final Intent intent = new Intent(context, PlayService.class).setAction(action);
        ContextCompat.startForegroundService(context, intent);
      }

      private void startBackgroundService(@NonNull String action) {
        final Intent intent = new Intent(context, PlayService.class).setAction(action);
        context.startService(intent);
      }

      public void skipToNext() {
        startForegroundService(ACTION_SKIP_TO_NEXT);
      }

      public void skipToPrevious() {
        startForegroundService(ACTION_SKIP_TO_PREVIOUS);
      }

      public void pause() {
        startBackgroundService(ACTION_PAUSE);
      }

      public void play() {
        startForegroundService(ACTION_PLAY);
      }
    }
  }

  /**
   * Posted sticky by notifyCurrentState and carries a PlaybackStateCompat constant.
   */
  public static class StateEvent {

    private final int state;

    public StateEvent(int state) {
      this.state = state;
    }

    @Keep
    public int getState() {
      return state;
    }
  }

  public class ServiceBinder extends Binder {

    public PlayService getService() {
      return PlayService.this;
    }
  }

  private class NoisyAudioStreamReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(@NonNull Context context, @NonNull Intent intent) {
      Timber.d(intent.getAction());
      if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
        if (PlayService.this.isPlaying() && Settings.shouldPausePlaybackWhenAudioBecomingNoisy()) {
          pause();
        }
      }
    }
  }

  private class AudioFocusChangeListener implements AudioManager.OnAudioFocusChangeListener {

    @Override
    public void onAudioFocusChange(int focusChange) {
      switch (focusChange) {
        case AudioManager.AUDIOFOCUS_LOSS:
          // A permanent loss pauses, forgets any pending resume and deactivates the session.
          mLossTransient = false;
          pause();
          setMediaSessionActive(false);
          break;
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
          // Only a loss that interrupts playback marks it for resume, so a transient loss while
          // paused does not start playback when focus returns.
          if (isPlaying()) {
            mLossTransient = true;
            pause();
          }
          break;
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
          // Ducks to 20 percent volume; a later AUDIOFOCUS_GAIN restores full volume.
          if (isPlaying() && mMediaPlayer != null) {
            mMediaPlayer.setVolume(0.2f, 0.2f);
          }
          break;
        case AudioManager.AUDIOFOCUS_GAIN:
          // Restores full volume, and resumes through play() only if a transient loss had paused
          // playback.
          setMediaSessionActive(true);
          if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(1.0f, 1.0f);
          }
          if (mLossTransient) {
            mLossTransient = false;
            play();
          }
          break;
      }
    }
  }

  private class MediaSessionCallback extends MediaSessionCompat.Callback {

    @Override
    public boolean onMediaButtonEvent(Intent intent) {
      if (super.onMediaButtonEvent(intent)) {
        return true;
      } else {
        final KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
          switch (keyEvent.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_PAGE_DOWN:
            case KeyEvent.KEYCODE_CHANNEL_UP:
            case KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD:
              onSkipToNext();
              return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_PAGE_UP:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
            case KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD:
              onSkipToPrevious();
              return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
              toggle();
              return true;
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
              onPause();
              return true;
          }
        }
        return false;
      }
    }

    @Override
    public void onPlay() {
      PlayService.this.play();
    }

    @Override
    public void onPause() {
      PlayService.this.pause();
    }

    @Override
    public void onStop() {
      PlayService.this.stop();
    }

    @Override
    public void onSkipToNext() {
      PlayService.this.skipToNext();
    }

    @Override
    public void onSkipToPrevious() {
      PlayService.this.skipToPrevious();
    }

    @Override
    public void onCustomAction(String action, Bundle extras) {
      // Toggles the favourite flag in the database on an io thread, then refreshes widgets. The
      // in-memory flag is flipped only if the same station is still current when the write
      // finishes.
      if (ACTION_THUMBS_UP.equals(action) && mCurrentStation != null) {
        final String key = mCurrentStation.getKey();
        mCompositeDisposable.add(Completable.fromAction(() -> Database.stations().toggleFavorite(key))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(() -> {
              Android.updateWidgets(PlayService.this);
              if (key.equals(mCurrentStation.getKey())) {
                mCurrentStation.setFavorite(!mCurrentStation.isFavorite());
                updatePlaybackState();
              }
            }, Throwable::printStackTrace));
      }
    }
  }

  /**
   * Both constructor arguments are the cover url. A bitmap is stored only if that url is still the
   * current cover, so late loads from an earlier track are dropped; the small cover updates both
   * the notification and the session.
   */
  private class CoverSmallTarget extends SquareBitmapTarget {

    CoverSmallTarget(@NonNull String key, int size) {
      super(key, key, size);
    }

    @Override
    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
      if (uri.equals(mMeta.getCover())) {
        Timber.d("coverSmall %dx%d", resource.getWidth(), resource.getHeight());
        mArtwork.setCoverSmall(resource);
        updateNotification();
        updatePlaybackState();
      }
    }
  }

  /**
   * Same check as CoverSmallTarget, but the large cover only updates the session metadata.
   */
  private class CoverLargeTarget extends SquareBitmapTarget {

    CoverLargeTarget(@NonNull String key, int size) {
      super(key, key, size);
    }

    @Override
    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
      if (uri.equals(mMeta.getCover())) {
        Timber.d("coverLarge %dx%d", resource.getWidth(), resource.getHeight());
        mArtwork.setCoverLarge(resource);
        updatePlaybackState();
      }
    }
  }

  /**
   * Checks the station key rather than the url, so the logo is accepted as long as the same
   * station is still current, and it refreshes both the notification and the session.
   */
  private class IconTarget extends SquareBitmapTarget {

    private IconTarget(@NonNull String uri, @NonNull String key, int size) {
      super(uri, key, size);
    }

    @Override
    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
      if (mCurrentStation != null && key.equals(mCurrentStation.getKey())) {
        Timber.d("logoSmall %dx%d", resource.getWidth(), resource.getHeight());
        mArtwork.setLogoSmall(resource);
        updateNotification();
        updatePlaybackState();
      }
    }
  }

  /**
   * Same key check as IconTarget, but the large logo only goes to the session metadata.
   */
  private class LogoTarget extends SquareBitmapTarget {

    private LogoTarget(@NonNull String uri, @NonNull String key, int size) {
      super(uri, key, size);
    }

    @Override
    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
      if (mCurrentStation != null && key.equals(mCurrentStation.getKey())) {
        Timber.d("logoLarge %dx%d", resource.getWidth(), resource.getHeight());
        mArtwork.setLogoLarge(resource);
        updatePlaybackState();
      }
    }
  }

  /**
   * Supplies the app-specific parts: notification layout, metadata fetching, titles and skip
   * support. getMeta and timer are called from the metadata poll off the main thread.
   */
  public static abstract class Realization {

    public abstract boolean canSkipToNext();

    public abstract boolean canSkipToPrevious();

    @Nullable
    public abstract Notification createNotification(
      @NonNull Context context,
      @NonNull String channelId,
      @NonNull MediaSessionCompat mediaSession,
      @NonNull PendingIntent openIntent,
      @NonNull PendingIntent stopIntent,
      @NonNull PendingIntent playIntent,
      @NonNull PendingIntent pauseIntent,
      @NonNull PendingIntent nextIntent,
      @NonNull PendingIntent previousIntent,
      @Nullable Station station,
      @NonNull Artwork artwork,
      @NonNull Meta meta,
      boolean isPlaying,
      boolean buffering
    );

    /**
     * When false, play() starts no metadata poll for the station.
     */
    public abstract boolean hasMeta(@NonNull Station station);

    @Nullable
    public abstract Meta getMeta(@NonNull Context context, @NonNull Station station, @NonNull Meta meta);

    public Flowable<Long> timer() {
      // Delay between metadata fetches; override it to change the ten-second default.
      return Flowable.timer(10, TimeUnit.SECONDS);
    }

    @Nullable
    public abstract String getTitle(@NonNull Station station, @NonNull Meta meta);

    @Nullable
    public abstract String getSubtitle(@NonNull Station station, @NonNull Meta meta);

    @Nullable
    public abstract String getDescription(@NonNull Station station, @NonNull Meta meta);
  }

  private static class CouldNotReadBitmapException extends RuntimeException {
    /**
     * Wraps the metadata failure so that it shows under its own name in the crash log.
     */
    private CouldNotReadBitmapException(Throwable cause) {
      super(cause);
    }
  }
}
