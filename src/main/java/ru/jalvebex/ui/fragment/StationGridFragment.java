/*
 * Grid of stations whose column count comes from Settings, with drag reordering only when starred
 * stations are shown and the list is not locked, and a background that follows the theme. Clicks
 * go to StationFragment's play methods posted to the grid's queue, and favorite clicks go through
 * toggleFavorite.
 */
package ru.jalvebex.ui.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.jalvebex.R;
import ru.jalvebex.db.Station;
import ru.jalvebex.event.ThemeEvent;
import ru.jalvebex.ui.adapter.StationGridAdapter;
import ru.jalvebex.ui.widget.RecyclerView;
import ru.jalvebex.util.Settings;
import ru.jalvebex.util.SpacesItemDecoration;
import ru.jalvebex.util.StationsTouchHelper;

public class StationGridFragment extends StationFragment implements StationGridAdapter.Listener {

    private final StationGridAdapter mStationAdapter = new StationGridAdapter(this);

    private RecyclerView mStationGridView;

    @Nullable
    private ItemTouchHelper mItemTouchHelper;

    public static StationGridFragment newInstance() {
        return new StationGridFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.radio_fragment_grid, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The dimension comes back as a float and is truncated to whole pixels.
        final int space = (int) getResources().getDimension(R.dimen.radio_grid_item_space);
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), Settings.getSpanCount());
        mStationGridView = view.findViewById(R.id.recycler_view);
        mStationGridView.setLayoutManager(layoutManager);
        mStationGridView.setEmptyView((TextView) view.findViewById(android.R.id.empty));
        mStationGridView.addItemDecoration(new SpacesItemDecoration(space));
        mStationGridView.setHasFixedSize(true);
        mStationGridView.setAdapter(mStationAdapter);
        // All four directions are passed, since grid items have neighbours on every side.
        mItemTouchHelper = new StationsTouchHelper(mStationAdapter,
                ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        // Sorting is turned on only when starred stations are selected and the list is not locked.
        setSortingEnabled(Settings.isStarredSelected() && !Settings.isLocked());

        // Applies the theme once here, since registration in onStart only brings events posted
        // later.
        onThemeEvent(ThemeEvent.create());
    }

    @Override
    public void setSortingEnabled(boolean enabled) {
        if (mItemTouchHelper == null) return;
        // Attaching to the grid enables dragging; attaching to null detaches it.
        if (enabled) {
            mItemTouchHelper.attachToRecyclerView(mStationGridView);
        } else {
            mItemTouchHelper.attachToRecyclerView(null);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onThemeEvent(@NonNull ThemeEvent event) {
        final int color;
        if (event.isDarkTheme()) {
            color = ContextCompat.getColor(getContext(), R.color.grid_background_dark);
        } else {
            color = ContextCompat.getColor(getContext(), R.color.grid_background_light);
        }
        getView().setBackgroundColor(color);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The parent is refreshed each time this grid resumes.
        getPlayFragment().refresh();
    }

    @Override
    public void onItemSelected(int position) {
        // The station is read at click time, and only playback is posted.
        final Station station = getStation(position);
        mStationGridView.post(() -> play(station));
    }

    @Override
    public void onButtonClick(int position, String tag) {
        final Station station = getStation(position);
        mStationGridView.post(() -> play(station, tag));
    }

    @Override
    public void onFavoriteClick(int position) {
        toggleFavorite(getStation(position).getKey());
    }

    @Override
    public boolean onLongClick(View view, int position) {
        // Returns true for every long click without doing anything else.
        return true;
    }

    @Override
    public StationGridAdapter getStationAdapter() {
        return mStationAdapter;
    }

    @Override
    protected RecyclerView getRecyclerView() {
        return mStationGridView;
    }
}
