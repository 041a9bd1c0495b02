package ru.jalvebex;

import app.main.NowPlayingObserver;
import app.main.PlaybackStateObserver;
import app.main.core.playback.NowPlayingStore;
import app.main.core.service.ServiceBinder;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import h.c.m_2;
import h.c.y.c;

import handlers.ErrorHandlers;

import java.util.concurrent.TimeUnit;

import ru.jalvebex.core.service.PlayService;

/**
 * Stores the bound PlayService in the activity and subscribes the activity's observers to
 * now-playing and playback state.
 */
final class PlayServiceConnection implements ServiceConnection {
    private final AutoActivity activity;

    PlayServiceConnection(final AutoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(final ComponentName name,
                                   final IBinder binder) {
        // A null name or binder throws NullPointerException.
        if (name == null) {
            k.r.c.i_2.e("name");
            throw null;
        } else if (binder == null) {
            k.r.c.i_2.e("binder");
            throw null;
        }
        // This cast holds only for the binder that PlayService returns to a bind in the same
        // process.
        final PlayService playService = ((ServiceBinder) binder).service;
        // Set first, because onStart treats a non-null value as already bound.
        activity.playService = playService;
        final h.c.y.b disposables = activity.disposables;
        final m_2<NowPlayingStore.NowPlayingState> nowPlaying = playService.getNowPlaying().getLatest()
                .j(200, TimeUnit.MILLISECONDS)
                .n(h.c.x.a.a_2.a());
        k.r.c.i_2.b(nowPlaying, "nowPlaying.latest\n      … .observeOn(mainThread())");
        final NowPlayingObserver nowPlayingObserver = new NowPlayingObserver(activity, playService);
        final c nowPlayingSubscription = h.c.g0.c.g(nowPlaying,
                ErrorHandlers.NOW_PLAYING_ERROR, null, nowPlayingObserver, 2);
        if (disposables == null) {
            k.r.c.i_2.e("$this$plusAssign");
            throw null;
        }
        // Held in activity.disposables, which onStop acts on before unbinding.
        disposables.c(nowPlayingSubscription);
        final h.c.y.b disposables1 = activity.disposables;
        final m_2<Integer> playbackState = playService.getPlaybackState()
                .n(h.c.x.a.a_2.a());
        k.r.c.i_2.b(playbackState, "playService.playbackStat… .observeOn(mainThread())");
        final PlaybackStateObserver playbackObserver = new PlaybackStateObserver(activity);
        final c playbackSubscription = h.c.g0.c.g(playbackState,
                ErrorHandlers.PLAYBACK_STATE_ERROR, null, playbackObserver, 2);
        if (disposables1 == null) {
            k.r.c.i_2.e("$this$plusAssign");
            throw null;
        }
        disposables1.c(playbackSubscription);
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
        if (name == null) {
            k.r.c.i_2.e("name");
            throw null;
        }
        activity.playService = null;
    }
}
