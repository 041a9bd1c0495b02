/*
 * Abstract base activity that binds to PlayService while started, points a shared PlayViewModel at
 * the service's event and update streams, and starts SyncService when a network is available.
 * onStart registers the connectivity receiver and binds the service, and PlayServiceConnection
 * then stores the bound service and feeds the view model. onStop and disconnection clear that
 * field and reset the view model to an empty source, so service is non-null only from connection
 * until stop. showTimer and the timer listeners read or replace the service's sleep timer through
 * that field.
 */
package ru.jalvebex.core;

import app.common.core.PlayViewModel;
import app.common.core.event.EmptyEvent;
import app.common.core.service.ServiceBinder;
import app.common.core.util.AppGlobals;
import app.common.core.util.ServiceScope;
import app.common.core.util.SleepTimer;

import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.TimePicker;

import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelLazy;

import com.google.android.material.snackbar.Snackbar;

import e.b.c.j_2;

import h.c.b0.e.e.g_2;

import java.util.concurrent.TimeUnit;

import k.r.c.i_2;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import ru.jalvebex.R;
import ru.jalvebex.core.service.PlayService;
import ru.jalvebex.core.sync.SyncService;

/**
 * Базовая активность.
 */
public abstract class PlayActivity extends j_2 {

    /**
     * PlayViewModel kept in this activity's ViewModelStore and built with its default factory;
     * both are resolved through the provider lambdas only when the value is first read.
     */
    public final Lazy viewModel;

    /**
     * Holds the single PlayServiceConnection; bindService and unbindService must receive the same
     * instance, so it is created once and reused.
     */
    public final Lazy serviceConnection;

    /**
     * A single instance, so the object unregistered in onStop is the same one registered in
     * onStart.
     */
    public final ConnectivityReceiver connectivityReceiver;

    /**
     * Экземпляр {@link PlayService}.
     */
    public PlayService service;

    /**
     * True only when the activity was created without saved state, so a recreation after rotation
     * starts as false; onResume clears it after its first sync.
     */
    public boolean firstStart;

    public PlayActivity() {
        ViewModelFactoryProvider factoryProvider = new ViewModelFactoryProvider(this);
        this.viewModel = new ViewModelLazy<>(Reflection.getOrCreateKotlinClass(PlayViewModel.class), new ViewModelStoreProvider(this), factoryProvider);
        this.serviceConnection = h.c.e0.a_2.p(new ServiceFactory());
        this.connectivityReceiver = new ConnectivityReceiver();
    }

    public final PlayViewModel getViewModel() {
        return (PlayViewModel) this.viewModel.getValue();
    }

    /**
     * Запоминает плотность экрана и отмечает первый запуск.
     *
     * @param savedInstanceState состояние приложения
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Resources resources = getResources();
        i_2.b(resources, "context.resources");

        // Density is written to a process-wide static on every creation, so it follows
        // configuration changes that recreate the activity.
        AppGlobals.density = resources.getDisplayMetrics().density;
        this.firstStart = savedInstanceState == null;
    }

    @Override
    public void onResume() {
        super.onResume();

        Context context = getApplicationContext();
        i_2.b(context, "applicationContext");

        Context networkContext = getApplicationContext();
        i_2.b(networkContext, "applicationContext");

        // Без ConnectivityManager сеть считается доступной
        boolean active = true;
        // The network counts as unavailable when there is no active network, when it is neither
        // connected nor connecting, or when the query throws, for example a SecurityException
        // without network-state permission.
        try {
            ConnectivityManager connectivityManager = ContextCompat.getSystemService(networkContext, ConnectivityManager.class);
            if (connectivityManager != null) {
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                if (activeNetworkInfo == null || !activeNetworkInfo.isConnectedOrConnecting()) {
                    active = false;
                }
            }
        } catch (RuntimeException e2) {
            e2.printStackTrace();
            active = false;
        }

        // firstStart is cleared only after a sync was actually started, so an offline first resume
        // keeps the flag for the next resume that finds a network.
        if (active) {
            SyncService.start(context, this.firstStart);
            this.firstStart = false;
        }

    }

    @Override
    public void onStart() {
        super.onStart();

        registerReceiver(this.connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

        Intent intent = new Intent(getApplicationContext(), PlayService.class);
        // BIND_AUTO_CREATE creates PlayService if it is not running; service stays null until
        // onServiceConnected arrives asynchronously.
        bindService(intent, (PlayServiceConnection) this.serviceConnection.getValue(), BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();

        unregisterReceiver(this.connectivityReceiver);

        // These are cleared here because onServiceDisconnected is not delivered on a normal
        // unbind; without this, the view model would keep observing a service that is no longer
        // bound.
        service = null;
        getViewModel().setSource(EmptyEvent.INSTANCE, g_2.c);

        unbindService((PlayServiceConnection) this.serviceConnection.getValue());
    }

    /**
     * Показывает диалог с выбором времени воспроизведения.
     */
    @Keep
    public final void showTimer() {
        // Pre-fills the picker with the minutes left on a running timer, at least 1, or with 15
        // when there is no service or no timer. Example: 75 minutes left gives hours 1 and mins
        // 15; 0 left gives 0:01.
        int currentMins = service != null && service.getTimer().timer != null
                ? (int) Math.max(service.getTimer().minutesLeft, 1L)
                : 15;

        int hours = currentMins / 60;
        int mins = currentMins - hours * 60;

        TimePickerDialog timePicker = new TimePickerDialog(this, new TimerSetListener(), hours, mins, true);
        timePicker.setTitle(R.string.timer_title);

        String timerMessage = getString(R.string.timer_message);
        i_2.b(timerMessage, "getString(R.string.timer_message)");
        if (!TextUtils.isEmpty(
                timerMessage
        )) {
            timePicker.setMessage(timerMessage);
        }

        // Passing the dialog itself as the positive-button listener makes TimePickerDialog report
        // the picked time to TimerSetListener.
        timePicker.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.start), timePicker);
        // Cancel and Stop appear only while a timer runs. Stop captures the current service, so it
        // cancels that service's timer even if the field is cleared later.
        if (service != null && service.getTimer().timer != null) {
            timePicker.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.cancel), NoOpClickListener.INSTANCE);
            timePicker.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.stop), new StopClickListener(service));
        }

        timePicker.show();
    }

    /**
     * Переключает состояние {@link PlayService}.
     *
     * @param key  идентификатор радиостанции
     * @param fail показывать сообщение, если соединение недоступно
     */
    public final void toggleService(String key, boolean fail) {
        // A null key ends in an exception before anything is sent to the service.
        if (key == null) {
            i_2.e("key");
            throw null;
        }

        Context context = getApplicationContext();
        i_2.b(context, "applicationContext");
        Context applicationContext = context.getApplicationContext();
        i_2.b(applicationContext, "context.applicationContext");

        // The service gets the TOGGLE action with the station key and the foreground extra set.
        // startForegroundService lets the start proceed from the background on newer Android
        // versions, and it obliges the service to call startForeground promptly.
        Intent intent = new Intent(applicationContext, PlayService.class)
                .setAction("ru.jalvebex.core.TOGGLE")
                .putExtra("ru.jalvebex.core.EXTRA_KEY", key)
                .putExtra("ru.jalvebex.core.EXTRA_FOREGROUND", true);
        i_2.b(intent, "Intent(context, PlayServ\u2026e.EXTRA_FOREGROUND, true)");
        ContextCompat.startForegroundService(applicationContext, intent);

        // The toggle is sent whatever the network state. fail only adds a long Snackbar on
        // R.id.container when the same test as onResume finds no network, and nothing is shown if
        // the layout has no such view.
        if (fail) {
            Context networkContext = getApplicationContext();
            i_2.b(networkContext, "applicationContext");
            // Без ConnectivityManager сеть считается доступной
            boolean active = true;
            try {
                ConnectivityManager connectivityManager = ContextCompat.getSystemService(networkContext, ConnectivityManager.class);
                if (connectivityManager != null) {
                    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                    if (activeNetworkInfo == null || !activeNetworkInfo.isConnectedOrConnecting()) {
                        active = false;
                    }
                }
            } catch (RuntimeException e2) {
                e2.printStackTrace();
                active = false;
            }

            if (!active) {
                View container = this.findViewById(R.id.container);
                if (container != null) {
                    CharSequence text = container.getResources().getText(R.string.check_your_connection);
                    Snackbar.make(container, text, Snackbar.LENGTH_LONG).show();
                }
            }
        }

    }

    public final class PlayServiceConnection implements ServiceConnection {
        /**
         * Устанавливает экземпляр {@link PlayService}.
         *
         * @param name   имя сервиса
         * @param binder связка с сервисом
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (name == null) {
                i_2.e("name");
                throw null;
            }
            if (binder == null) {
                i_2.e("binder");
                throw null;
            }

            // The binder is cast to ServiceBinder, so a binder of any other type throws
            // ClassCastException.
            PlayService bound = ((ServiceBinder) binder).service;
            PlayActivity.this.service = bound;

            PlayViewModel playViewModel = getViewModel();
            // From here the view model follows this service's streams until stop or disconnection
            // swaps in an empty source.
            playViewModel.setSource(bound.getEvent(), bound.getUpdates());
        }

        /**
         * Очищает экземпляр {@link PlayService}.
         *
         * @param name имя сервиса
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (name == null) {
                i_2.e("name");
                throw null;
            }

            PlayActivity.this.service = null;
            // Same reset as onStop, so views stop observing a service that has gone away.
            getViewModel().setSource(EmptyEvent.INSTANCE, g_2.c);
        }

    }

    /**
     * Supplies the PlayServiceConnection for the serviceConnection holder.
     */
    private final class ServiceFactory extends Lambda implements Function0 {
        ServiceFactory() {
            super(0);
        }

        @Override
        public final Object invoke() {
            return new PlayServiceConnection();
        }
    }

    public final class TimerSetListener implements TimePickerDialog.OnTimeSetListener {
        /**
         * Запускает таймер на выбранное время.
         *
         * @param view        экземпляр выбора времени
         * @param hourOfDay   выбранные часы
         * @param minOfHour   выбранные минуты
         */
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minOfHour) {
            if (view == null) {
                i_2.e("view");
                throw null;
            }

            // Does nothing if the service disconnected while the dialog was open.
            ServiceScope it = service != null ? service.getTimer() : null;
            if (it != null) {
                // The picked time is read as a duration, not a clock time: 1 hour 30 gives delay
                // 90, passed as minutes and as 5,400,000 ms, with 60,000 ms as the last argument.
                // Any running timer is cancelled first, so only the new one is kept.
                long delay = hourOfDay * 60 + minOfHour;
                it.cancel();
                it.timer = new SleepTimer(it, delay, TimeUnit.MINUTES.toMillis(delay), TimeUnit.MINUTES.toMillis(1L)).start();
            }

        }

    }
}
