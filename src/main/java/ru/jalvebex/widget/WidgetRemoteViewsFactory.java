/*
 * Supplies the rows of a home-screen widget collection, one logo per favorite station.
 * onDataSetChanged reloads the favorites into stationList with a blocking database query, and
 * getCount, getViewAt and getItemId then read that list. Each row's logo is fetched synchronously
 * through Glide with rounded corners. A fill-in intent carries the station key to the widget's
 * click template.
 */
package ru.jalvebex.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.crashlytics.android.Crashlytics;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import ru.jalvebex.R;
import ru.jalvebex.db.Database;
import ru.jalvebex.db.Station;

final class WidgetRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    private final Context context;
    private final int iconSize;
    private final int roundingRadius;

    @NonNull
    private List<Station> stationList = Collections.emptyList();

    WidgetRemoteViewsFactory(Context context) {
        this.context = context.getApplicationContext();
        this.iconSize = context.getResources().getDimensionPixelSize(R.dimen.widget_item_size);
        this.roundingRadius = context.getResources().getDimensionPixelSize(R.dimen.widget_item_corner_radius);
    }

    @Override
    public void onCreate() {
        // no op
    }

    @Override
    public void onDataSetChanged() {
        // The blocking query runs on the factory's thread, not the main thread.
        stationList = Database.stations().favorites().blockingGet();
    }

    @Override
    public void onDestroy() {
        // no op
    }

    @Override
    public int getCount() {
        return stationList.size();
    }

    @Override
    public RemoteViews getViewAt(int i) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_item);
        // An index at or past the list size is logged to Crashlytics and gets an empty row instead
        // of throwing.
        if (i < stationList.size()) {
            Station station = stationList.get(i);
            String url = station.getLogo();
            try {
                // submit(...).get() blocks until the bitmap is ready. If loading fails or is
                // interrupted, the logo stays unset, but the click intent is still attached.
                views.setImageViewBitmap(R.id.logo,
                        Glide.with(context).asBitmap()
                                .apply(new RequestOptions().transform(new RoundedCorners(roundingRadius)))
                                .load(url)
                                .submit(iconSize, iconSize)
                                .get());
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
            views.setOnClickFillInIntent(R.id.logo, new Intent()
                    .putExtra("ru.jalvebex.EXTRA_KEY", station.getKey()));
        } else {
            Crashlytics.logException(new IndexOutOfBoundsException(String.format(Locale.US,
                    "position: %d, count: %d",
                    i,
                    stationList.size())));
        }
        return views;
    }

    @Override
    public RemoteViews getLoadingView() {
        return new RemoteViews(context.getPackageName(), R.layout.widget_loading);
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int i) {
        // Uses the station's stored position as the stable id, and falls back to the index itself
        // past the end of the list.
        return i < stationList.size() ? stationList.get(i).getPosition() : i;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

}
