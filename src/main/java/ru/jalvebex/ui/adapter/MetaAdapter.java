/*
 * Shows a list of Meta entries in R.layout.meta rows, each with a title, an artist and a cover
 * image. The owner swaps in a whole list through setMetaList, which triggers a full rebind. Row
 * ids come from each Meta's own id, and clicks go back to the Listener as adapter positions. Each
 * bind loads the cover when one exists and cover downloading is enabled; otherwise it loads the
 * logo, which also serves as the cover's error fallback.
 */
package ru.jalvebex.ui.adapter;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import java.util.Collections;
import java.util.List;

import ru.jalvebex.R;
import ru.jalvebex.api.Meta;
import ru.jalvebex.ui.widget.MarqueeTextView;
import ru.jalvebex.util.Fonts;
import ru.jalvebex.util.Settings;

public final class MetaAdapter extends RecyclerView.Adapter<MetaAdapter.ViewHolder> {

    @NonNull
    private final Listener listener;

    @NonNull
    private List<Meta> metaList = Collections.emptyList();

    public MetaAdapter(@NonNull final Listener listener) {
        this.listener = listener;

        // Stable ids come from Meta.getId(), so ids within one list should be distinct for
        // RecyclerView to track rows correctly.
        setHasStableIds(true);
    }

    public void setMetaList(@NonNull final List<Meta> metaList) {
        // The list is kept by reference, not copied. Later changes by the caller are only shown
        // after another notify.
        this.metaList = metaList;

        // Rebinds every visible row, because no per-item diff is computed.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        return new ViewHolder(inflater.inflate(R.layout.meta, parent, false), listener);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        holder.bind(getItem(position));
    }

    @Override
    public long getItemId(final int position) {
        // Reports the item's own id rather than its position, which matches the stable-id setting
        // made in the constructor.
        return getItem(position).getId();
    }

    @Override
    public int getItemCount() {
        return metaList.size();
    }

    public Meta getItem(final int position) {
        // Follows List.get, so a position outside 0..size-1 throws IndexOutOfBoundsException.
        return metaList.get(position);
    }

    /* package */ static class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * The pixel radius is resolved once per holder and reused for every cover it binds.
         */
        private final int roundingRadius;

        private MarqueeTextView title;
        private MarqueeTextView artist;
        private ImageView cover;

        /* package */ ViewHolder(@NonNull final View itemView, @NonNull final Listener listener) {
            super(itemView);
            final ViewHolder holder = this;
            final Resources resources = itemView.getResources();
            roundingRadius = resources.getDimensionPixelSize(R.dimen.rounding_radius);
            title = itemView.findViewById(R.id.title);
            title.setTypeface(Fonts.condensedRegular(itemView.getContext()));
            cover = itemView.findViewById(R.id.cover);
            artist = itemView.findViewById(R.id.artist);
            artist.setTypeface(Fonts.condensedRegular(itemView.getContext()));

            // Reads the position at click time rather than capturing it, because recycled holders
            // move between positions.
            itemView.setOnClickListener(v -> {
                final int position = holder.getAdapterPosition();

                // NO_POSITION means the holder is being removed or the data changed before layout,
                // so the click is dropped.
                if (position != RecyclerView.NO_POSITION) {
                    listener.onItemClick(position);
                }
            });
        }

        /* package */ void bind(final Meta meta) {
            title.setText(meta.getTitle());
            final ViewHolder holder = this;
            // The marquee start is posted to run after the current UI work, once the new text is
            // in place, instead of being started synchronously.
            title.post(() -> holder.title.startMarquee());
            artist.setText(meta.getArtist());
            artist.post(() -> holder.artist.startMarquee());
            // The logo request is the fallback: it becomes the error request for the cover, or is
            // used alone when no cover is loaded.
            final RequestBuilder<Bitmap> error = Glide.with(itemView).
                asBitmap().
                    load(meta.getLogo());
            RequestBuilder<Bitmap> b;
            // The cover is attempted only when the item has one and the user setting allows
            // downloading. For example, with the setting off, only the logo is loaded.
            if (meta.hasCover() && Settings.isCoverDownloadingEnabled()) {
                b = Glide.with(itemView).
                    asBitmap().
                        load(meta.getCover()).
                            error(error);
            } else {
                b = error;
            }
            // Rounded corners and a 200 ms cross-fade are applied to whichever request was chosen,
            // then it loads into the cover view.
            b.
                apply(RequestOptions.bitmapTransform(new RoundedCorners(roundingRadius))).
                    transition(BitmapTransitionOptions.withCrossFade(200)).
                        into(cover);
        }
    }

    public interface Listener {
        void onItemClick(int position);
    }
}
