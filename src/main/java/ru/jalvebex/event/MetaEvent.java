/*
 * Wraps one Meta in an event. The field is final, so the payload cannot be replaced.
 */
package ru.jalvebex.event;

import android.support.annotation.NonNull;

import ru.jalvebex.api.Meta;

public class MetaEvent {

    private final Meta meta;

    public MetaEvent(@NonNull final Meta meta) {
        this.meta = meta;
    }

    public Meta getMeta() {
        return meta;
    }
}
