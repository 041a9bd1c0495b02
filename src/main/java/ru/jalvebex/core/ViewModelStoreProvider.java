/*
 * Zero-argument function that ViewModelLazy calls to get the activity's ViewModelStore.
 * PlayViewModel is therefore held in that store and lasts across the configuration changes the
 * store survives.
 */
package ru.jalvebex.core;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.ViewModelStore;

import k.r.c.i_2;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Отдаёт хранилище ViewModel активности.
 */
public final class ViewModelStoreProvider extends Lambda implements Function0 {
    public final ComponentActivity activity;

    @Override
    public final Object invoke() {
        ViewModelStore store = this.activity.getViewModelStore();
        i_2.b(store, "viewModelStore");
        return store;
    }

    public ViewModelStoreProvider(ComponentActivity activity) {
        super(0);
        this.activity = activity;
    }

}
