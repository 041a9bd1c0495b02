/*
 * Base for station list screens hosted in PlayFragment, which it reaches by casting its parent
 * fragment. It wires pull-to-refresh to the parent, keeps the refresh indicator in step with it,
 * toggles favorites with undo, stores a tag before playing, and highlights the current station
 * from sticky StationEvents. Subclasses supply the RecyclerView and StationAdapter.
 */
package ru.jalvebex.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.jalvebex.R;
import ru.jalvebex.db.Database;
import ru.jalvebex.db.Station;
import ru.jalvebex.event.StationEvent;
import ru.jalvebex.ui.adapter.StationAdapter;
import ru.jalvebex.ui.widget.RecyclerView;
import ru.jalvebex.util.Android;

public abstract class StationFragment extends BaseFragment implements AppBarLayout.OnOffsetChangedListener {

    private SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mSwipeRefreshLayout = view.findViewById(R.id.swipe);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.accent);
        // The parent owns the reload; pulling down only asks it to refresh.
        mSwipeRefreshLayout.setOnRefreshListener(() -> getPlayFragment().refreshStationList());
    }

    /**
     * The cast requires the parent fragment to be a PlayFragment.
     */
    protected PlayFragment getPlayFragment() {
        return (PlayFragment) getParentFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Picks up the parent's refresh state on resume, since a refresh may have started while
        // this fragment was paused.
        setRefreshing(getPlayFragment().isRefreshing());
        getPlayFragment().getRadioBarLayout().addOnOffsetChangedListener(this);
    }

    @Override
    public void onPause() {
        getPlayFragment().getRadioBarLayout().removeOnOffsetChangedListener(this);
        super.onPause();
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // Refresh is enabled only at offset 0, so pulling down starts a refresh only while the app
        // bar is fully expanded.
        mSwipeRefreshLayout.setEnabled(verticalOffset == 0);
    }

    public void setRefreshing(boolean refreshing) {
        // Null before onViewCreated; the call is then ignored. The change is posted to the view's
        // queue.
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.post(() -> mSwipeRefreshLayout.setRefreshing(refreshing));
        }
    }

    /**
     * Does nothing here; the grid subclass overrides it.
     */
    public void setSortingEnabled(boolean enabled) {}

    @SuppressLint("CheckResult")
    protected void toggleFavorite(@NonNull final String key) {
        // Custom station keys open the editor instead of toggling a favorite.
        if (Station.isCustom(key)) {
            getMainActivity().editStation(key);
        } else {
            // Toggles in the database and reloads the station on io, then on the main thread
            // updates widgets, refreshes the parent and shows a snackbar. Undo calls
            // toggleFavorite again with the same key after 300 ms, flipping it back. Errors are
            // ignored.
            Completable.fromAction(() -> Database.stations().toggleFavorite(key))
                    .andThen(Database.stations().findByKey(key))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(station -> {
                        if (!isAdded()) return;

                        Context context = getContext();
                        if (context != null) Android.updateWidgets(context);

                        String message = station.isFavorite()
                                ? getString(R.string.station_added_to_favorites, station.getName())
                                : getString(R.string.station_removed_from_favorites, station.getName());
                        getPlayFragment().refresh();

                        Snackbar.make(mSwipeRefreshLayout, message, Snackbar.LENGTH_LONG)
                                .setAction(R.string.undo, view -> Android.getMainHandler()
                                        .postDelayed(() -> toggleFavorite(key), 300))
                                .show();
                    }, f -> {});
        }
    }

    protected void play(@NonNull Station station) {
        getPlayFragment().play(station);
    }

    @SuppressLint("CheckResult")
    protected void play(@NonNull Station station, @Nullable String tag) {
        // The in-memory station gets the tag at once; after the database write, playback starts
        // only if the fragment is still added.
        station.setTag(tag);
        Completable.fromAction(() -> Database.stations().setTag(station.getKey(), tag))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    if (isAdded()) play(station);
                }, Throwable::printStackTrace);
    }

    @NonNull
    protected Station getStation(int position) {
        return getStationAdapter().getStation(position);
    }

    /**
     * Sticky, so the last posted StationEvent is delivered on registering in onStart and the
     * highlight is right immediately; the update is posted to the list view's queue.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onStationChanged(@NonNull StationEvent event) {
        StationAdapter adapter = getStationAdapter();
        if (adapter != null) {
            getRecyclerView().post(() -> adapter.setCurrentStation(event.getStation()));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    protected abstract RecyclerView getRecyclerView();

    public abstract StationAdapter getStationAdapter();
}
