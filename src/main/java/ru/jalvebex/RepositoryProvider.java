package ru.jalvebex;

import app.main.core.data.StationRepository;

import android.content.ComponentCallbacks;

import k.r.b.a_2;
import k.r.c.j_2;
import k.r.c.p_2;

public final class RepositoryProvider extends j_2 implements a_2 {
    public final ComponentCallbacks owner;

    public RepositoryProvider(final ComponentCallbacks owner,
                              final o.a.c.n.a_2 qualifier,
                              final a_2 parameters) {
        super(0);
        this.owner = owner;
    }

    /**
     * Resolves the StationRepository for owner by class, and the bitrate button casts the result
     * to StationRepository.
     */
    @Override
    public final Object invoke() {
        return h.c.e0.a_2.h(owner).a.c()
                .a(p_2.a(StationRepository.class), null, null);
    }
}
