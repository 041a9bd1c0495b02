/*
 * Supplies the StationRepository behind AutoActivity's lazy repository field. The lookup in the
 * Koin container reached through owner runs on first read, which ControlClickListener's bitrate
 * click triggers.
 */
package ru.jalvebex;

import app.db2.StationRepository;

import android.content.ComponentCallbacks;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import org.koin.android.ext.android.ComponentCallbackExtKt;
import org.koin.core.qualifier.Qualifier;

public final class RepositoryProvider extends Lambda implements Function0 {
    public final ComponentCallbacks owner;

    public RepositoryProvider(final ComponentCallbacks owner,
                              final Qualifier qualifier,
                              final Function0 parameters) {
        super(0);
        this.owner = owner;
    }

    /**
     * Looks the repository up by class alone, with no qualifier or parameters.
     */
    @Override
    public final Object invoke() {
        return ComponentCallbackExtKt.getKoin(owner)
                .get(Reflection.getOrCreateKotlinClass(StationRepository.class), null, null);
    }
}
