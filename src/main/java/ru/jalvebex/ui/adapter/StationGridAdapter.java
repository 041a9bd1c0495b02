/*
 * Grid form of StationAdapter that binds radio_grid_item tiles. Each tile shows a station logo
 * with the default logo as fallback. Only the selected tile shows a foreground overlay with a
 * favorite or delete icon and type buttons. Those buttons are filtered by Station.has, and the one
 * matching the current station's tag is disabled. Every click, favorite tap, type button and long
 * press is resolved to an adapter position and passed to the Listener.
 */
package ru.jalvebex.ui.adapter;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import ru.jalvebex.R;
import ru.jalvebex.db.Station;
import ru.jalvebex.util.Fonts;
import ru.jalvebex.util.Settings;

public class StationGridAdapter extends StationAdapter<StationGridAdapter.ViewHolder> {

    private final Listener mListener;

    public StationGridAdapter(@Nullable final Listener listener) {
        // Stable ids are turned off here.
        super(false);
        // A null listener is replaced by a no-op SimpleListener, so the holders never need null
        // checks.
        mListener = listener != null ? listener : new SimpleListener();
    }

    public interface Listener {

        void onButtonClick(int position, String type);

        void onItemSelected(int position);

        void onFavoriteClick(int position);

        boolean onLongClick(View v, int position);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new ViewHolder(inflater.inflate(R.layout.radio_grid_item, parent, false), mListener);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        // Passes the current station's tag so the matching type button can be disabled.
        holder.bind(getStation(position), isSelected(position), getTag());
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        private final int roundingRadius;

        private ViewGroup foreground;
        private ViewGroup buttons;
        private ImageView image;
        private ImageView favorite;

        ViewHolder(@NonNull final View itemView, final Listener listener) {
            super(itemView);
            final ViewHolder holder = this;
            roundingRadius = itemView.getResources().getDimensionPixelSize(R.dimen.rounding_radius);
            foreground = itemView.findViewById(R.id.foreground);
            buttons = itemView.findViewById(R.id.buttons);
            // Non-Button children of the button group are skipped. Each Button keeps its layout
            // label under the R.id.text tag, while its plain tag carries the type sent to
            // onButtonClick.
            for (int i = 0; i < buttons.getChildCount(); i++) {
                final View child = buttons.getChildAt(i);
                if (child instanceof Button) {
                    final Button button = (Button) child;
                    button.setTag(R.id.text, button.getText().toString());
                    button.setTypeface(Fonts.monoMedium(itemView.getContext()));
                    button.setOnClickListener(v -> {
                        final int position = holder.getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            // The type comes from the button's plain tag and is cast to String.
                            listener.onButtonClick(position, (String) v.getTag());
                        }
                    });
                }
            }

            image = itemView.findViewById(R.id.image);
            favorite = itemView.findViewById(R.id.action_favorite);
            favorite.setOnClickListener(v -> {
                final int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    listener.onFavoriteClick(position);
                }
            });

            itemView.setOnClickListener(v -> {
                final int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    listener.onItemSelected(position);
                }
            });
            itemView.setOnLongClickListener(v -> {
                final int position = holder.getAdapterPosition();
                // The long press is consumed only when the position is valid and the listener
                // returns true.
                return position != RecyclerView.NO_POSITION && listener.onLongClick(v, position);
            });
        }

        /**
         * activeType is the current station's tag and may be null.
         */
        void bind(@NonNull final Station station, final boolean isSelected, @Nullable final String activeType) {
            final RequestBuilder<Bitmap> error;
            // Only the selected tile shows the overlay; other tiles just hide it.
            if (isSelected) {
                foreground.setVisibility(View.VISIBLE);
                // Custom stations get a delete icon in the favorite slot. Others get a filled or
                // outlined heart depending on their favorite state.
                if (station.isCustom()) {
                    favorite.setImageResource(R.drawable.ic_delete_grey_400_18dp);
                } else {
                    if (station.isFavorite()) {
                        favorite.setImageResource(R.drawable.ic_favorite_white_18dp);
                    } else {
                        favorite.setImageResource(R.drawable.ic_favorite_border_grey_400_18dp);
                    }
                }
                // Type buttons are hidden when Settings reports locked, or when the station key
                // starts with "+".
                if (Settings.isLocked() || station.getKey().startsWith("+")) {
                    buttons.setVisibility(View.GONE);
                } else {
                    buttons.setVisibility(View.VISIBLE);
                    for (int i = 0; i < buttons.getChildCount(); i++) {
                        final View child = buttons.getChildAt(i);
                        if (child instanceof Button) {
                            // A button is shown only if the station has the type stored in the
                            // button's tag.
                            final String type = child.getTag() != null ? child.getTag().toString() : null;
                            child.setVisibility(station.has(type) ? View.VISIBLE : View.GONE);
                            // The label is restored from the text saved in the constructor.
                            final String text = child.getTag(R.id.text).toString();
                            ((Button) child).setText(text);
                            // The button for the active type is disabled. For example, if
                            // activeType and the tag are both "x", it is disabled. If both are
                            // null, they also count as equal.
                            if (equals(activeType, type)) {
                                child.setEnabled(false);
                            } else {
                                child.setEnabled(true);
                            }
                        }
                    }
                }
            } else {
                foreground.setVisibility(View.GONE);
            }

            // The fallback request uses the bundled default logo with the same rounding and
            // cross-fade.
            error = Glide.with(itemView).
                    asBitmap().
                        load(R.drawable.default_logo).
                            apply(RequestOptions.bitmapTransform(new RoundedCorners(roundingRadius))).
                                transition(BitmapTransitionOptions.withCrossFade());
            // On a load failure Glide switches to the default-logo request.
            Glide.with(itemView).
                asBitmap().
                    load(station.getLogo()).
                        apply(new RequestOptions().transform(new RoundedCorners(roundingRadius))).
                            transition(BitmapTransitionOptions.withCrossFade()).
                                error(error).
                                    into(image);
        }

        /**
         * Null-safe equality: two nulls are equal, and a null never equals a non-null value.
         */
        private static boolean equals(@Nullable final Object a, @Nullable final Object b) {
            return (a == b) || (a != null && a.equals(b));
        }
    }

    /**
     * No-op listener. onLongClick returns false, so long presses are never consumed.
     */
    public static class SimpleListener implements Listener {

        @Override
        public void onButtonClick(final int position, final String type) {
        }

        @Override
        public void onItemSelected(final int position) {
        }

        @Override
        public void onFavoriteClick(final int position) {
        }

        @Override
        public boolean onLongClick(final View v, final int position) {
            return false;
        }
    }
}
