/*
 * Takes AutoActivity from bound to playing once the bind to PlaybackService connects. It gets the
 * PlaybackCallback and the now-playing store from Koin rather than from the binder, stores the
 * callback in activity.playService, and subscribes two observers, adding their subscriptions to
 * activity.disposables. onServiceDisconnected only drops playService, and the subscriptions stay
 * until AutoActivity.onStop clears them.
 */
package ru.jalvebex;

import app.main.NowPlayingObserver;
import app.main.PlaybackStateObserver;
import app.playback.PlaybackCallback;
import app.playback.PlaybackState;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

import org.koin.android.ext.android.ComponentCallbackExtKt;

import player.state.PlayerState;
import player.state.StationStoreHolder;

import handlers.ErrorHandlers;

import java.util.concurrent.TimeUnit;


/**
 * Marks the activity bound to PlaybackService and subscribes the activity's observers to
 * now-playing and playback state.
 */
final class PlayServiceConnection implements ServiceConnection {
    /**
     * Each AutoActivity creates exactly one of these in a field initializer and reuses it for
     * every bind.
     */
    private final AutoActivity activity;

    PlayServiceConnection(final AutoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(final ComponentName name,
                                   final IBinder binder) {
        // A null name or binder throws from checkNotNullParameter before anything is stored.
        if (name == null) {
            Intrinsics.checkNotNullParameter(name, "name");
            throw null;
        } else if (binder == null) {
            Intrinsics.checkNotNullParameter(binder, "binder");
            throw null;
        }
        // PlaybackService's binder is its media browser's; the playback controller and the
        // now-playing store it runs on come from the app's Koin container.
        final PlaybackCallback playService = (PlaybackCallback) ComponentCallbackExtKt.getKoin(activity).get(Reflection.getOrCreateKotlinClass(PlaybackCallback.class), null, null);
        final StationStoreHolder nowPlayingStore = (StationStoreHolder) ComponentCallbackExtKt.getKoin(activity).get(Reflection.getOrCreateKotlinClass(StationStoreHolder.class), null, null);
        activity.playService = playService;
        final CompositeDisposable disposables = activity.disposables;
        // debounce passes a state on only after 200 ms without a newer one. For example, three
        // updates 50 ms apart give a single delivery of the last one, 200 ms after it arrives.
        // observeOn keeps NowPlayingObserver on the main thread, where it may touch views.
        final Observable<PlayerState> nowPlaying = nowPlayingStore.observeState()
                .debounce(200, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread());
        Intrinsics.checkNotNullExpressionValue(nowPlaying, "nowPlaying.latest\n      … .observeOn(mainThread())");
        final NowPlayingObserver nowPlayingObserver = new NowPlayingObserver(activity, playService);
        final Disposable nowPlayingSubscription = nowPlaying.subscribe(
                nowPlayingObserver, ErrorHandlers.NOW_PLAYING_ERROR);
        if (disposables == null) {
            Intrinsics.checkNotNullParameter(disposables, "$this$plusAssign");
            throw null;
        }
        disposables.add(nowPlayingSubscription);
        final CompositeDisposable disposables1 = activity.disposables;
        // Playback state is not debounced, so every change reaches PlaybackStateObserver on the
        // main thread.
        final Observable<PlaybackState> playbackState = playService.observeState()
                .observeOn(AndroidSchedulers.mainThread());
        Intrinsics.checkNotNullExpressionValue(playbackState, "playService.playbackStat… .observeOn(mainThread())");
        final PlaybackStateObserver playbackObserver = new PlaybackStateObserver(activity);
        final Disposable playbackSubscription = playbackState.subscribe(
                playbackObserver, ErrorHandlers.PLAYBACK_STATE_ERROR);
        if (disposables1 == null) {
            Intrinsics.checkNotNullParameter(disposables1, "$this$plusAssign");
            throw null;
        }
        disposables1.add(playbackSubscription);
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
        if (name == null) {
            Intrinsics.checkNotNullParameter(name, "name");
            throw null;
        }
        // bound stays true, so AutoActivity.onStop still unbinds and clears the subscriptions made
        // at connect.
        activity.playService = null;
    }
}
