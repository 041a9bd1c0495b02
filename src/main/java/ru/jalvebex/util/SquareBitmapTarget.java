/*
 * Base Glide target for bitmaps requested at equal width and height, carrying a source URI and a
 * key for subclasses to use when the bitmap arrives.
 */
package ru.jalvebex.util;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.bumptech.glide.request.target.SimpleTarget;

public abstract class SquareBitmapTarget extends SimpleTarget<Bitmap> {

    @NonNull
    protected final String uri;

    @NonNull
    protected final String key;

    public SquareBitmapTarget(@NonNull String uri, @NonNull String key,
                              int size) {
        super(size, size);
        this.uri = uri;
        this.key = key;
    }

}
