package ru.jalvebex.core;

import androidx.activity.ComponentActivity;

import e.p.z;

import k.r.b.a_2;
import k.r.c.i_2;
import k.r.c.j_2;

/**
 * Отдаёт фабрику ViewModel активности по умолчанию.
 */
public final class ViewModelFactoryProvider extends j_2 implements a_2 {
    public final ComponentActivity activity;

    /**
     * The activity is read only when invoke runs, so building this in the activity constructor
     * does not touch the activity early.
     */
    @Override
    public final Object invoke() {
        z.b factory = this.activity.getDefaultViewModelProviderFactory();
        i_2.b(factory, "defaultViewModelProviderFactory");
        return factory;
    }

    public ViewModelFactoryProvider(ComponentActivity activity) {
        super(0);
        this.activity = activity;
    }

}
