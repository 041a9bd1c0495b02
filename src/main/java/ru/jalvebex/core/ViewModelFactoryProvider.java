/*
 * Zero-argument function that PlayActivity hands to ViewModelLazy as the source of the factory.
 * Each call returns the activity's default ViewModelProvider factory, read when the view model is
 * first requested rather than at construction.
 */
package ru.jalvebex.core;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.ViewModelProvider;

import k.r.c.i_2;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Отдаёт фабрику ViewModel активности по умолчанию.
 */
public final class ViewModelFactoryProvider extends Lambda implements Function0 {
    public final ComponentActivity activity;

    @Override
    public final Object invoke() {
        ViewModelProvider.Factory factory = this.activity.getDefaultViewModelProviderFactory();
        i_2.b(factory, "defaultViewModelProviderFactory");
        return factory;
    }

    public ViewModelFactoryProvider(ComponentActivity activity) {
        super(0);
        this.activity = activity;
    }

}
