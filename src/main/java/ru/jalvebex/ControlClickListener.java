/*
 * Handles clicks from AutoActivity's controls by an action code fixed at construction, with target
 * holding the activity. The codes mean bitrate switch (0), play/pause toggle (1), previous (2),
 * next (3), LCD toggle with recreate (4), close (5) and theme toggle (6). Transport codes send
 * intents to PlaybackService instead of using the bound playService, so they work even before the
 * binding connects.
 */
package ru.jalvebex;

import app.main.BitrateErrorHandler;
import app.main.BitrateObserver;
import app.db2.Station;
import app.db2.StationRepository;
import app.secureprefs.SecurePreferences;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import kotlin.jvm.internal.Intrinsics;

import ru.jalvebex.core.service.PlaybackService;

public final class ControlClickListener implements View.OnClickListener {
    /**
     * The codes 0 to 6 are assigned by AutoActivity.onCreate. No other code has a case of its own.
     */
    public final int action;
    /**
     * Typed as Object and cast to AutoActivity in every case, so it must be an AutoActivity.
     */
    public final Object target;

    public ControlClickListener(final int action,
                                final Object target) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onClick(final View v) {
        final int sdk = Build.VERSION.SDK_INT;
        switch (action) {
            // Runs switchStreamQuality on the io scheduler and delivers its Maybe result to
            // BitrateObserver on the main thread. The subscription is added to the activity's
            // disposables, so onStop cancels a switch that is still pending. Nothing happens while
            // bitrate is null.
            case 0:
                final AutoActivity activity = (AutoActivity) target;
                final Station bitrate = activity.bitrate;
                if (bitrate != null) {
                    final CompositeDisposable disposables = activity.disposables;
                    final Maybe<Station> toggleBitrate = ((StationRepository) activity.repository.getValue()).switchStreamQuality(bitrate).subscribeOn(Schedulers.io());
                    final Scheduler scheduler = AndroidSchedulers.mainThread();
                    final Maybe<Station> observable = toggleBitrate.observeOn(scheduler);
                    Intrinsics.checkNotNullExpressionValue(observable, "repository.toggleBitrate… .observeOn(mainThread())");
                    final Disposable subscription = observable.subscribe(
                            new BitrateObserver(activity),
                            BitrateErrorHandler.INSTANCE);
                    if (disposables == null) {
                        Intrinsics.checkNotNullParameter(disposables, "$this$plusAssign");
                        throw null;
                    }
                    disposables.add(subscription);
                }
                break;
            // From Android O, startForegroundService is used, which requires the service to call
            // startForeground shortly after it starts. Older versions use plain startService. The
            // EXTRA_FOREGROUND extra is set to true on every transport intent.
            case 1: {
                final AutoActivity activ = (AutoActivity) target;
                Context context = activ.getApplicationContext();
                Intrinsics.checkNotNullExpressionValue(context, "context.applicationContext");
                final Intent intent = new Intent(context, PlaybackService.class);
                // The service tells play/pause, previous and next apart only by these action
                // strings.
                intent.setAction("ru.jalvebex.core.TOGGLE");
                intent.putExtra("ru.jalvebex.core.EXTRA_FOREGROUND", true);
                if (sdk >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent);
                } else {
                    context.startService(intent);
                }
                break;
            }
            case 2: {
                final AutoActivity activ = (AutoActivity) target;
                Context context = activ.getApplicationContext();
                Intrinsics.checkNotNullExpressionValue(context, "context.applicationContext");
                final Intent intent = new Intent(context, PlaybackService.class);
                intent.setAction("ru.jalvebex.core.SKIP_TO_PREVIOUS");
                intent.putExtra("ru.jalvebex.core.EXTRA_FOREGROUND", true);
                if (sdk >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent);
                } else {
                    context.startService(intent);
                }
                break;
            }
            case 3: {
                final AutoActivity activ = (AutoActivity) target;
                Context context = activ.getApplicationContext();
                Intrinsics.checkNotNullExpressionValue(context, "context.applicationContext");
                final Intent intent = new Intent(context, PlaybackService.class);
                intent.setAction("ru.jalvebex.core.SKIP_TO_NEXT");
                intent.putExtra("ru.jalvebex.core.EXTRA_FOREGROUND", true);
                if (sdk >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent);
                } else {
                    context.startService(intent);
                }
                break;
            }
            // Flips "LCD" and recreates the activity, because onCreate styles the chosen look once
            // and nothing undoes it in place.
            case 4:
                ((AutoActivity) target).getPreferences().putBoolean("LCD", !((AutoActivity) target).getPreferences().getBoolean("LCD", false));
                ((AutoActivity) target).recreate();
                break;
            // The first short press on close stores "long_press_for_exit" and shows the long-press
            // hint, so the toast appears only once for as long as that preference stays stored.
            // Every press then finishes the activity, with its exit transition from API 21.
            case 5: {
                final AutoActivity actv = (AutoActivity) target;
                if (!actv.getPreferences().getBoolean("long_press_for_exit", false)) {
                    ((AutoActivity) target).getPreferences().putBoolean("long_press_for_exit", true);
                    Toast.makeText((AutoActivity) target,
                            R.string.long_press_for_exit,
                            Toast.LENGTH_LONG).show();
                }
                final Activity activ = (AutoActivity) target;
                activ.getClass();
                if (sdk >= Build.VERSION_CODES.LOLLIPOP) {
                    activ.finishAfterTransition();
                } else {
                    activ.finish();
                }
                break;
            }
            // Switches "AUTO_THEME" between "blur" and "none". A missing value counts as "blur",
            // so the first press stores "none". applyTheme then restyles in place without
            // recreating the activity.
            case 6: {
                final SecurePreferences preferences = ((AutoActivity) target).getPreferences();
                final String blur = "blur";
                SecurePreferences store;
                if (Intrinsics.areEqual(blur, preferences.getString("AUTO_THEME", blur))) {
                    store = ((AutoActivity) target).getPreferences();
                    store.putString("AUTO_THEME", "none");
                } else {
                    store = ((AutoActivity) target).getPreferences();
                    store.putString("AUTO_THEME", blur);
                }
                ((AutoActivity) target).applyTheme();
                break;
            }
            default:
                throw null;
        }
    }

}
