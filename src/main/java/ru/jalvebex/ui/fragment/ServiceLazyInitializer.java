/*
 * Gives a no-argument Kotlin function that resolves a StationActionHandler from the Koin container
 * reached through the given component callbacks.
 */
package ru.jalvebex.ui.fragment;

import android.content.ComponentCallbacks;

import actions.StationActionHandler;

import di.KoinAccess;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

public final class ServiceLazyInitializer extends Lambda implements Function0 {
    public final ComponentCallbacks callbacks;

    public ServiceLazyInitializer(ComponentCallbacks callbacks) {
        super(0);
        this.callbacks = callbacks;
    }

    @Override
    public final Object invoke() {
        // Each call repeats the lookup, with a null qualifier and null parameters.
        return KoinAccess.getKoin(this.callbacks).get(null, Reflection.getOrCreateKotlinClass(StationActionHandler.class), null);
    }
}
