/*
 * Final event that carries one non-null Station. The reference is fixed at construction and
 * exposed unchanged.
 */
package ru.jalvebex.event;

import android.support.annotation.NonNull;

import ru.jalvebex.db.Station;

public final class StationEvent {

    @NonNull
    private final Station station;

    public StationEvent(@NonNull final Station station) {
        this.station = station;
    }

    @NonNull
    public Station getStation() {
        return station;
    }
}
