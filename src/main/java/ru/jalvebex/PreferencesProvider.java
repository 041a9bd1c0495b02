/*
 * Supplies the SecurePreferences instance behind AutoActivity's lazy preferences field. It looks
 * the instance up in the Koin container reached through owner, only when the lazy is first read.
 */
package ru.jalvebex;

import app.secureprefs.SecurePreferences;

import android.content.ComponentCallbacks;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import org.koin.android.ext.android.ComponentCallbackExtKt;
import org.koin.core.qualifier.Qualifier;

public final class PreferencesProvider extends Lambda implements Function0 {
    public final ComponentCallbacks owner;

    public PreferencesProvider(final ComponentCallbacks owner,
                               final Qualifier qualifier,
                               final Function0 parameters) {
        // An arity of 0 matches Function0, whose invoke takes no arguments.
        super(0);
        this.owner = owner;
    }

    /**
     * Resolves the SecurePreferences for owner by class, with no qualifier or parameters.
     * AutoActivity.getPreferences casts the result.
     */
    @Override
    public final Object invoke() {
        return ComponentCallbackExtKt.getKoin(owner)
                .get(Reflection.getOrCreateKotlinClass(SecurePreferences.class), null, null);
    }
}
