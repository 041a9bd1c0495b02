/*
 * Carries one non-null Artwork as an immutable event payload.
 */
package ru.jalvebex.event;

import android.support.annotation.NonNull;

import ru.jalvebex.util.Artwork;

public class ArtworkEvent {

    private final Artwork artwork;

    public ArtworkEvent(@NonNull final Artwork artwork) {
        this.artwork = artwork;
    }

    /**
     * Never null, as long as the constructor was given a non-null Artwork.
     */
    @NonNull
    public Artwork getArtwork() {
        return artwork;
    }
}
