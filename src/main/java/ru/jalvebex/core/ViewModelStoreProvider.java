package ru.jalvebex.core;

import androidx.activity.ComponentActivity;

import e.p.a0;

import k.r.b.a_2;
import k.r.c.i_2;
import k.r.c.j_2;

/**
 * Отдаёт хранилище ViewModel активности.
 */
public final class ViewModelStoreProvider extends j_2 implements a_2 {
    public final ComponentActivity activity;

    /**
     * Reads the store only on invoke, so it is safe to create before the activity's onCreate.
     */
    @Override
    public final Object invoke() {
        a0 store = this.activity.getViewModelStore();
        i_2.b(store, "viewModelStore");
        return store;
    }

    public ViewModelStoreProvider(ComponentActivity activity) {
        super(0);
        this.activity = activity;
    }

}
