package ru.jalvebex.core.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.Koin;
import unnamed.GlobalKoin;
import unnamed.KoinComponent;
import unnamed.PlaybackCallback;
import unnamed.PlaybackManager;
import unnamed.PlaybackManagerImpl;
import unnamed.Reflection;
import unnamed.Scope;

public final class PlaybackCommandsReceiver extends BroadcastReceiver implements KoinComponent {
    @Override
    public Koin getKoin() {
        return GlobalKoin.get();
    }

    private PlaybackManager getPlaybackManager() {
        // The manager is looked up in the root scope on every broadcast, not cached.
        return (PlaybackManager) ((Scope) getKoin().scopeRegistry.rootScope)
                .get(Reflection.getOrCreateKotlinClass(PlaybackManager.class), null, null);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Both calls throw NullPointerException on a null argument before any work is done.
        context.getClass();
        intent.getClass();
        String action = intent.getAction();
        // A null or unrecognised action is ignored without calling goAsync, so nothing is left
        // pending.
        if (action != null) {
            switch (action) {
                case "ru.jalvebex.core.PAUSE": {
                    // goAsync keeps the broadcast alive past onReceive, and the callback must
                    // finish pendingResult or the receiver stays held.
                    PendingResult pendingResult = goAsync();

                    PlaybackManager playbackManager = getPlaybackManager();
                    // The second argument selects which callback variant finishes the pending result
                    PlaybackCallback pauseCallback =
                            new PlaybackCallback(pendingResult, 3);
                    ((PlaybackManagerImpl) playbackManager).pause(pauseCallback);
                    break;
                }
                case "ru.jalvebex.core.STOP": {
                    PendingResult pendingResult = goAsync();

                    PlaybackManager playbackManager = getPlaybackManager();
                    PlaybackCallback stopCallback =
                            new PlaybackCallback(pendingResult, 4);
                    ((PlaybackManagerImpl) playbackManager).stop(stopCallback);
                    break;
                }
            }
        }
    }
}
