/*
 * Broadcast receiver that starts SyncService when a broadcast arrives and the active network
 * reports it is connected. PlayActivity registers it for CONNECTIVITY_CHANGE in onStart and
 * unregisters it in onStop, so within that activity it fires only between those two calls.
 */
package ru.jalvebex.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import k.r.c.i_2;

import ru.jalvebex.core.sync.SyncService;

public final class ConnectivityReceiver extends BroadcastReceiver {
    /**
     * Обрабатывает сигнал подключения к сети.
     *
     * @param context контекст
     * @param intent  данные сигнала
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // A null argument ends in an exception before any system service is queried.
        if (context == null) {
            i_2.e("context");
            throw null;
        }
        if (intent == null) {
            i_2.e("intent");
            throw null;
        }

        // A missing ConnectivityManager, no active network or a network that is not yet connected
        // does nothing. The start passes false where PlayActivity.onResume passes its firstStart
        // flag.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                SyncService.start(context, false);
            }
        }
    }

}
