package ru.jalvebex.core.startup;

import androidx.startup.Initializer;

import android.content.Context;

import java.util.List;

import kotlin.Unit;

import java.util.Collections;

/**
 * Startup initializer that performs no work and declares no dependencies.
 */
public final class SecurityProviderInitializer implements Initializer<Object> {

    @Override
    public Object create(Context context) {
        // Ignores the context and returns the shared Unit.INSTANCE instead of a new object.
        return Unit.INSTANCE;
    }

    @Override
    public List<Class<? extends Initializer<?>>> dependencies() {
        // Empty list, so no other initializer is required first.
        return Collections.emptyList();
    }
}
