/*
 * Loads every station from the database and lays them out as image cards in a leanback vertical
 * grid. onCreate sets up the grid and an empty adapter, deriving the column count from screen
 * width. It then holds the entrance transition until the query started in onStart delivers the
 * first list. The query runs on an io thread and delivers results on the main thread; onStop
 * clears the subscription so a stopped fragment is never updated. A click on a card hands the
 * Station to the parent TelevisionPlaybackFragment, and the playback fragment also reuses
 * StationPresenter for its favorites row.
 */
package ru.jalvebex.ui.fragment;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v17.leanback.app.VerticalGridSupportFragment;
import android.support.v17.leanback.widget.ArrayObjectAdapter;
import android.support.v17.leanback.widget.ImageCardView;
import android.support.v17.leanback.widget.OnItemViewClickedListener;
import android.support.v17.leanback.widget.OnItemViewSelectedListener;
import android.support.v17.leanback.widget.Presenter;
import android.support.v17.leanback.widget.Row;
import android.support.v17.leanback.widget.RowPresenter;
import android.support.v17.leanback.widget.VerticalGridPresenter;
import android.support.v4.content.ContextCompat;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import ru.jalvebex.R;
import ru.jalvebex.db.Database;
import ru.jalvebex.db.Station;
import ru.jalvebex.util.Screen;

public class TelevisionGridFragment extends VerticalGridSupportFragment
        implements OnItemViewClickedListener, OnItemViewSelectedListener {
    /**
     * Holds the live query subscription. It is cleared rather than disposed in onStop, so onStart
     * can add a fresh one.
     */
    private final CompositeDisposable disposable = new CompositeDisposable();
    private ArrayObjectAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.app_name));

        VerticalGridPresenter gridPresenter = new VerticalGridPresenter(4);
        // Integer division of the pixel width by one card width. For example, a 1920 px screen
        // where dp(176) is 352 px gives 5 columns.
        gridPresenter.setNumberOfColumns(getScreenWidth() / Screen.dp(176));
        setGridPresenter(gridPresenter);

        setOnItemViewClickedListener(this);
        setOnItemViewSelectedListener(this);

        adapter = new ArrayObjectAdapter(new StationPresenter());
        setAdapter(adapter);
        // Paired with startEntranceTransition in refresh, so the grid animates in only once data
        // has arrived.
        prepareEntranceTransition();
    }

    private int getScreenWidth() {
        Activity activity = getActivity();
        if (activity != null) {
            Point point = new Point();
            activity.getWindowManager().getDefaultDisplay().getSize(point);
            return point.x;
        }
        // Returned when no activity is attached, which makes the column count 0.
        return 0;
    }

    @Override
    public void onStart() {
        super.onStart();
        refresh();
    }

    @Override
    public void onStop() {
        super.onStop();
        disposable.clear();
    }

    private void refresh() {
        disposable.add(Database.stations().list()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(stations -> {
                    // With no diff callback, every emission replaces the adapter's whole contents.
                    adapter.setItems(stations, null);
                    startEntranceTransition();
                }, Crashlytics::logException));
    }

    @Override
    public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item,
                               RowPresenter.ViewHolder rowViewHolder, Row row) {
    }

    @Override
    public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                              RowPresenter.ViewHolder rowViewHolder, Row row) {
        if (item instanceof Station) {
            // The cast expects this grid to live inside TelevisionPlaybackFragment, which is where
            // that fragment's onViewCreated places it. With no parent, the click is dropped.
            TelevisionPlaybackFragment fragment = (TelevisionPlaybackFragment)getParentFragment();
            if (fragment != null) {
                fragment.prepareAndPlay((Station)item);
            }
        }
    }

    public static class StationPresenter extends Presenter {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent) {
            ImageCardView imageCardView = new ImageCardView(parent.getContext());
            // Cards are a fixed 176 dp square, the same width the column count is divided by.
            imageCardView.setMainImageDimensions(Screen.dp(176), Screen.dp(176));
            imageCardView.setMainImageScaleType(ImageView.ScaleType.FIT_CENTER);
            return new ViewHolder(imageCardView);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, Object item) {
            Station station = (Station)item;
            ImageCardView imageCardView = (ImageCardView)viewHolder.view;
            imageCardView.setTitleText(station.getName());
            StringBuilder contentText = new StringBuilder();
            // The content text lists the bitrates a station offers. 32K is always shown, 24K comes
            // before it when the station has "low", and 48K comes after it when it has "high". A
            // station with both therefore reads "24K • 32K • 48K".
            if (station.has("low")) {
                contentText.append("24K").append(" \u2022 ");
            }
            contentText.append("32K");
            if (station.has("high")) {
                contentText.append(" \u2022 ").append("48K");
            }
            imageCardView.setContentText(contentText.toString());

            // The badge is set or cleared on every bind because card views are reused across
            // stations.
            if (station.isFavorite()) {
                imageCardView.setBadgeImage(ContextCompat.getDrawable(imageCardView.getContext(), R.drawable.ic_favorite_18dp));
            } else {
                imageCardView.setBadgeImage(null);
            }

            Glide.with(imageCardView).load(station.getLogo()).into(imageCardView.getMainImageView());
        }

        @Override
        public void onUnbindViewHolder(ViewHolder viewHolder) {
            ImageCardView imageCardView = (ImageCardView)viewHolder.view;
            // Drops the logo drawable when the card is unbound from its station.
            imageCardView.setMainImage(null);
        }
    }
}
