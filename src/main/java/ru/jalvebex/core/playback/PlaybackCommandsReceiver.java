/*
 * Handles broadcast commands that pause or stop playback by sending them to a PlaybackController.
 * The controller comes from the global Koin container on each command, so Koin must be started
 * before any broadcast arrives. Actions other than PAUSE and STOP, and intents with no action, are
 * ignored.
 */
package ru.jalvebex.core.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.playback.PlaybackController;
import kotlin.jvm.internal.Reflection;
import org.koin.core.Koin;
import org.koin.core.component.KoinComponent;
import org.koin.core.context.GlobalContext;

public final class PlaybackCommandsReceiver extends BroadcastReceiver implements KoinComponent {
    @Override
    public Koin getKoin() {
        return GlobalContext.INSTANCE.get();
    }

    private PlaybackController getPlaybackManager() {
        // Resolves the controller from the root scope by class alone, with no qualifier and no
        // parameters.
        return (PlaybackController) getKoin().getScopeRegistry().getRootScope()
                .get(Reflection.getOrCreateKotlinClass(PlaybackController.class), null, null);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Calling getClass on each argument throws NullPointerException right away if it is null.
        context.getClass();
        intent.getClass();
        String action = intent.getAction();
        if (action != null) {
            switch (action) {
                case "ru.jalvebex.core.PAUSE": {
                    // The pending result from goAsync must get finish exactly once, after the
                    // controller call returns.
                    PendingResult pendingResult = goAsync();

                    PlaybackController playbackManager = getPlaybackManager();
                    playbackManager.pause();
                    pendingResult.finish();
                    break;
                }
                case "ru.jalvebex.core.STOP": {
                    PendingResult pendingResult = goAsync();

                    PlaybackController playbackManager = getPlaybackManager();
                    playbackManager.stop();
                    pendingResult.finish();
                    break;
                }
            }
        }
    }
}
