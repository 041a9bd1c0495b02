package ru.jalvebex;

import app.main.BitrateErrorHandler;
import app.main.BitrateObserver;
import app.main.core.common.PreferenceStore;
import app.main.core.data.Station;
import app.main.core.data.StationRepository;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import h.c.b0.e.c.k_2;
import h.c.h_2;
import h.c.r;
import h.c.y.b;
import h.c.y.c;

import ru.jalvebex.core.service.PlayService;

/**
 * One listener for all AutoActivity controls, chosen by action: 0 bitrate, 1 play/pause, 2
 * previous, 3 next, 4 LCD toggle, 5 close, 6 theme toggle. target must be an AutoActivity in every
 * case.
 */
public final class ControlClickListener implements View.OnClickListener {
    public final int action;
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
            case 0:
                final AutoActivity activity = (AutoActivity) target;
                final Station bitrate = activity.bitrate;
                // Nothing happens until the activity has a bitrate station.
                if (bitrate != null) {
                    final b disposables = activity.disposables;
                    final h_2 toggleBitrate = ((StationRepository) activity.repository.getValue()).toggleBitrate(bitrate).f(h.c.h0.a_2.c);
                    final r scheduler = h.c.x.a.a_2.a();
                    final k_2 observable = new k_2<>(toggleBitrate, scheduler);
                    k.r.c.i_2.b(observable, "repository.toggleBitrate… .observeOn(mainThread())");
                    final c subscription = h.c.g0.c.f(observable,
                            BitrateErrorHandler.INSTANCE, null,
                            new BitrateObserver(activity), 2);
                    if (disposables == null) {
                        k.r.c.i_2.e("$this$plusAssign");
                        throw null;
                    }
                    // Held in the activity's disposables alongside the service subscriptions.
                    disposables.c(subscription);
                }
                break;
            case 1: {
                final AutoActivity activ = (AutoActivity) target;
                Context act = activ.getApplicationContext();
                k.r.c.i_2.b(act, "context.applicationContext");
                final Intent src = new Intent(act, PlayService.class);
                src.setAction("ru.jalvebex.core.TOGGLE");
                src.putExtra("ru.jalvebex.core.EXTRA_FOREGROUND", true);
                // From Android O, a service started with startForegroundService must call
                // startForeground shortly afterwards or the system raises an error. The
                // application context is used, not the activity.
                if (sdk >= Build.VERSION_CODES.O) {
                    act.startForegroundService(src);
                } else {
                    act.startService(src);
                }
                break;
            }
            case 2: {
                final AutoActivity activ = (AutoActivity) target;
                Context act = activ.getApplicationContext();
                k.r.c.i_2.b(act, "context.applicationContext");
                final Intent src = new Intent(act, PlayService.class);
                src.setAction("ru.jalvebex.core.PREVIOUS");
                src.putExtra("ru.jalvebex.core.EXTRA_FOREGROUND", true);
                if (sdk >= Build.VERSION_CODES.O) {
                    act.startForegroundService(src);
                } else {
                    act.startService(src);
                }
                break;
            }
            case 3: {
                final AutoActivity activ = (AutoActivity) target;
                Context act = activ.getApplicationContext();
                k.r.c.i_2.b(act, "context.applicationContext");
                final Intent src = new Intent(act, PlayService.class);
                src.setAction("ru.jalvebex.core.NEXT");
                src.putExtra("ru.jalvebex.core.EXTRA_FOREGROUND", true);
                if (sdk >= Build.VERSION_CODES.O) {
                    act.startForegroundService(src);
                } else {
                    act.startService(src);
                }
                break;
            }
            case 4:
                ((AutoActivity) target).getPreferences().toggleBoolean("LCD", false);
                ((AutoActivity) target).recreate();
                break;
            case 5: {
                final AutoActivity actv = (AutoActivity) target;
                // The hint toast appears only on the first tap, and the flag is stored before it
                // is shown.
                if (!actv.getPreferences().getBoolean("long_press_for_exit", false)) {
                    ((AutoActivity) target).getPreferences().putBoolean("long_press_for_exit", true);
                    Toast.makeText((AutoActivity) target,
                            R.string.long_press_for_exit,
                            Toast.LENGTH_LONG).show();
                }
                // A short tap only closes the activity, while the long press set in onCreate also
                // stops the service and the process.
                final Activity activ = (AutoActivity) target;
                activ.getClass();
                if (sdk >= Build.VERSION_CODES.LOLLIPOP) {
                    activ.finishAfterTransition();
                } else {
                    activ.finish();
                }
                break;
            }
            case 6: {
                final PreferenceStore preferences = ((AutoActivity) target).getPreferences();
                final String blur = "blur";
                PreferenceStore store;
                // Flips between "blur" and "none". An unset value reads as "blur", and any other
                // value becomes "blur".
                if (k.r.c.i_2.a(blur, preferences.getString("AUTO_THEME", blur))) {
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
                // An unknown action code throws NullPointerException.
                throw null;
        }
    }

}
