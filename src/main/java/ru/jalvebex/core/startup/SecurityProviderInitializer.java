package ru.jalvebex.core.startup;

import C0.Initializer;

import android.content.Context;

import java.util.List;

import y5.Placeholder;

import z5.EmptyLists;

/**
 * Startup initializer that performs no work and declares no dependencies.
 */
public final class SecurityProviderInitializer implements Initializer<Object> {

    @Override
    public Object create(Context context) {
        // Ignores the context and returns the shared Placeholder.INSTANCE instead of a new object.
        return Placeholder.INSTANCE;
    }

    @Override
    public List<Class<? extends Initializer<?>>> dependencies() {
        // Empty list, so no other initializer is required first.
        return EmptyLists.EMPTY_LIST;
    }
}
