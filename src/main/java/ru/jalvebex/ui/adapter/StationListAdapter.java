/*
 * List form of StationAdapter that binds radio_list_item rows. Theme colors are resolved once in
 * the constructor and handed to each holder. Each row shows the station name, its logo with a
 * fallback, and a favorite or delete icon. Only the selected row gets a bold title and type
 * buttons, filtered and disabled the same way as in the grid. Editing mode shows a drag handle and
 * swaps the full divider for a short one. Clicks resolve to adapter positions and go to the
 * Listener.
 */
package ru.jalvebex.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import ru.jalvebex.R;
import ru.jalvebex.db.Station;
import ru.jalvebex.util.Fonts;
import ru.jalvebex.util.Settings;

public class StationListAdapter extends StationAdapter<StationListAdapter.ViewHolder> {

    private final Listener mListener;
    private final Colors mColors;

    public StationListAdapter(@NonNull final Context context, @Nullable final Listener listener) {
        super(false);

        // A null listener is replaced by a no-op SimpleListener.
        mListener = listener != null ? listener : new SimpleListener();
        // Colors are fixed when the adapter is built, so a later theme change needs a new adapter.
        mColors = new Colors();
        mColors.accent = ContextCompat.getColor(context, R.color.accent);
        // Only the title and divider colors depend on the theme; accent does not.
        if (Settings.isDarkTheme()) {
            mColors.title = ContextCompat.getColor(context, R.color.text_primary_dark);
            mColors.divider = ContextCompat.getColor(context, R.color.divider_dark);
        } else {
            mColors.title = ContextCompat.getColor(context, R.color.text_primary_light);
            mColors.divider = ContextCompat.getColor(context, R.color.divider_light);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).
            inflate(R.layout.radio_list_item, parent, false);
        return new ViewHolder(view, mColors, mListener);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        holder.bind(getStation(position), isEditing(), isSelected(position), getTag());
    }

    public interface Listener {

        void onButtonClick(int position, String type);

        void onItemSelected(int position);

        void onFavoriteClick(int position);

        boolean onLongClick(View v, int position);
    }

    /**
     * Color ints shared by every holder, so resources are not resolved again per row.
     */
    static class Colors {
        @ColorInt
        int accent;
        @ColorInt
        int title;
        @ColorInt
        int divider;
    }

    /**
     * No-op listener whose onLongClick returns false.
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

    /* package */ static class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * The typefaces are loaded once per holder, so bind only swaps references.
         */
        private final Typeface condensedRegular;
        private final Typeface condensedBold;
        private final int roundingRadius;

        private View divider;
        private View dragHandler;
        private View shortDivider;

        private TextView title;

        private ImageView image;

        private ViewGroup buttons;
        private ImageView favorite;

        ViewHolder(@NonNull final View itemView, @NonNull final Colors colors, @NonNull final Listener listener) {
            super(itemView);
            final ViewHolder holder = this;
            condensedRegular = Fonts.condensedRegular(itemView.getContext());
            condensedBold = Fonts.condensedBold(itemView.getContext());

            roundingRadius = itemView.getResources().getDimensionPixelSize(R.dimen.rounding_radius);

            divider = itemView.findViewById(R.id.divider);
            dragHandler = itemView.findViewById(R.id.drag_handle);
            shortDivider = itemView.findViewById(R.id.short_divider);
            title = itemView.findViewById(R.id.title);
            title.setTypeface(condensedRegular);
            title.setTextColor(colors.title);

            buttons = itemView.findViewById(R.id.buttons);
            // Every child of the button group is cast to Button, so that group must contain only
            // Buttons. The original label is saved under R.id.text.
            for (int i = 0; i < buttons.getChildCount(); i++) {
                final Button button = (Button) buttons.getChildAt(i);
                button.setTag(R.id.text, button.getText().toString());
                button.setTypeface(Fonts.monoMedium(itemView.getContext()));
                button.setOnClickListener(v -> {
                    final int position = holder.getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        // The type is the button's plain tag, cast to String.
                        listener.onButtonClick(position, (String) v.getTag());
                    }
                });
            }
            favorite = itemView.findViewById(R.id.favorite);
            favorite.setOnClickListener(v -> {
                final int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    listener.onFavoriteClick(position);
                }
            });
            // The divider colors are set once per holder, because they do not change with binding.
            divider.setBackgroundColor(colors.divider);
            shortDivider.setBackgroundColor(colors.divider);

            image = itemView.findViewById(R.id.image);

            final View background = itemView.findViewById(R.id.background);
            // Clicks and long presses are attached to the background view, not to itemView.
            background.setOnClickListener(v -> {
                final int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    listener.onItemSelected(position);
                }
            });
            background.setOnLongClickListener(v -> {
                final int position = holder.getAdapterPosition();
                // The long press is consumed only when the position is valid and the listener
                // returns true.
                return position != RecyclerView.NO_POSITION && listener.onLongClick(v, position);
            });
        }

        /* package */ void bind(@NonNull final Station station, final boolean isEdit, final boolean isSelected,
                                @Nullable final String activeType) {
            // The drag handle is visible only while the adapter is in editing mode.
            dragHandler.setVisibility(isEdit ? View.VISIBLE : View.GONE);

            // The station tag is stored on the row's root view.
            itemView.setTag(station.getTag());
            title.setText(station.getName());

            final RequestBuilder<Bitmap> error;
            if (isSelected) {
                title.setTypeface(condensedBold);
                // Hidden when Settings reports locked, or when the station key starts with "+".
                if (Settings.isLocked() || station.getKey().startsWith("+")) {
                    buttons.setVisibility(View.GONE);
                } else {
                    buttons.setVisibility(View.VISIBLE);
                    for (int i = 0; i < buttons.getChildCount(); i++) {
                        final Button button = (Button) buttons.getChildAt(i);
                        final String type = button.getTag() != null ? button.getTag().toString() : null;
                        // A button is shown only if the station has that button's type.
                        button.setVisibility(station.has(type) ? View.VISIBLE : View.GONE);
                        final String text = button.getTag(R.id.text).toString();
                        button.setText(text);
                        // Disabled when its type equals activeType; two nulls also count as equal.
                        button.setEnabled(!equals(activeType, type));
                    }
                }
            } else {
                // Recycled holders may last have been bound as selected, so the regular typeface
                // and hidden buttons are restored here.
                title.setTypeface(condensedRegular);
                buttons.setVisibility(View.GONE);
            }

            // The default logo, rounded the same way, is the error fallback for the station logo.
            error = Glide.with(itemView).
                    asBitmap().
                        load(R.drawable.default_logo).
                            apply(RequestOptions.bitmapTransform(new RoundedCorners(roundingRadius))).
                                transition(BitmapTransitionOptions.withCrossFade());
            Glide.with(itemView).
                asBitmap().
                    load(station.getLogo()).
                        apply(RequestOptions.bitmapTransform(new RoundedCorners(roundingRadius))).
                            transition(BitmapTransitionOptions.withCrossFade()).
                                error(error).
                                    into(image);

            // Shown on every row, not only the selected one. Custom stations get a delete icon,
            // favorites get an accent-colored heart, and the rest get an outlined heart.
            if (station.isCustom()) {
                favorite.setImageResource(R.drawable.ic_delete_grey_400_18dp);
            } else {
                if (station.isFavorite()) {
                    favorite.setImageResource(R.drawable.ic_favorite_accent_18dp);
                } else {
                    favorite.setImageResource(R.drawable.ic_favorite_border_grey_400_18dp);
                }
            }

            // Editing shows the short divider instead of the full one, so exactly one is visible.
            divider.setVisibility(isEdit ? View.GONE : View.VISIBLE);
            shortDivider.setVisibility(isEdit ? View.VISIBLE : View.GONE);
        }

        /**
         * Null-safe equality used to compare button types with activeType.
         */
        private static boolean equals(@Nullable final Object a, @Nullable final Object b) {
            return (a == b) || (a != null && a.equals(b));
        }
    }
}
