/*
 * Shows the station list in a vertical RecyclerView and turns taps into playback. The adapter is
 * built in onAttach with this fragment as its listener, so taps come back through onItemSelected,
 * onFavoriteClick and onButtonClick. Each of these reads the Station at the given position and
 * hands it to the inherited play or toggleFavorite. onViewCreated sets up the list, a Glide
 * preloader for station logos and a vertical drag helper. setSortingEnabled turns that dragging
 * and the adapter's editing mode on or off together.
 */
package ru.jalvebex.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.util.FixedPreloadSizeProvider;

import java.util.Collections;
import java.util.List;

import ru.jalvebex.R;
import ru.jalvebex.db.Station;
import ru.jalvebex.ui.adapter.StationListAdapter;
import ru.jalvebex.ui.widget.RecyclerView;
import ru.jalvebex.util.Settings;
import ru.jalvebex.util.StationsTouchHelper;

/**
 * Список станций
 */
public class StationListFragment extends StationFragment implements StationListAdapter.Listener {
    /**
     * Created in onAttach, before any view exists, and set on the new RecyclerView in each
     * onViewCreated.
     */
    private StationListAdapter mStationAdapter;
    private RecyclerView mStationListView;
    /**
     * Null until the first onViewCreated, which is why setSortingEnabled checks it.
     */
    @Nullable
    private ItemTouchHelper mItemTouchHelper;

    public static StationListFragment newInstance() {
        return new StationListFragment();
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        mStationAdapter = new StationListAdapter(context, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the foreground, not only when the list is first shown.
        getPlayFragment().refresh();
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.radio_fragment_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This one pixel size feeds both the preload size provider and the request override in
        // PreloadModelProvider, so every preloaded logo is requested as a square of this side.
        // With the count of 10, the preloader fetches logos for up to ten rows beyond those on
        // screen as the list scrolls.
        final int listLogoSize = getResources().getDimensionPixelSize(R.dimen.list_item_logo);
        final FixedPreloadSizeProvider<String> preloadSizeProvider =
                new FixedPreloadSizeProvider<>(listLogoSize, listLogoSize);
        final PreloadModelProvider modelProvider = new PreloadModelProvider(listLogoSize);
        final RecyclerViewPreloader<String> preloader =
                new RecyclerViewPreloader<>(this, modelProvider, preloadSizeProvider, 10);
        final DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        // With change animations off and a zero duration, a rebound row, for example after a
        // favorite toggle, redraws in place instead of cross-fading.
        itemAnimator.setSupportsChangeAnimations(false);
        itemAnimator.setChangeDuration(0);
        mStationListView = view.findViewById(R.id.recycler_view);
        mStationListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mStationListView.setEmptyView((TextView)view.findViewById(android.R.id.empty));
        mStationListView.setHasFixedSize(true);
        mStationListView.setItemAnimator(itemAnimator);
        mStationListView.setAdapter(mStationAdapter);
        mStationListView.addOnScrollListener(preloader);
        // Drag vertically to reorder
        mItemTouchHelper = new StationsTouchHelper(mStationAdapter, ItemTouchHelper.UP | ItemTouchHelper.DOWN);
        // Dragging is offered only when the starred list is selected and settings are not locked;
        // in every other case the helper stays detached.
        setSortingEnabled(Settings.isStarredSelected() && !Settings.isLocked());
    }

    @Override
    public void setSortingEnabled(final boolean enabled) {
        // These null checks let this run before onAttach or onViewCreated has set the fields.
        // Passing null to attachToRecyclerView detaches the helper, so turning sorting off removes
        // drag handling entirely.
        if (mItemTouchHelper != null) {
            mItemTouchHelper.attachToRecyclerView(enabled ? mStationListView : null);
        }
        if (mStationAdapter != null) {
            mStationAdapter.setEditing(enabled);
        }
    }

    @Override
    public void onItemSelected(final int position) {
        // The station is read now, while the position still matches the adapter. play is posted to
        // the list view, so it runs after the current click dispatch returns.
        final Station station = getStation(position);
        mStationListView.post(() -> play(station));
    }

    @Override
    public void onFavoriteClick(final int position) {
        toggleFavorite(getStation(position).getKey());
    }

    @Override
    public void onButtonClick(final int position, final String action) {
        final Station station = getStation(position);
        mStationListView.post(() -> StationListFragment.this.play(station, action));
    }

    @Override
    public boolean onLongClick(final View v, final int position) {
        // Consumes every long press, so no other long-click handling follows.
        return true;
    }

    @Override
    public StationListAdapter getStationAdapter() {
        return mStationAdapter;
    }

    @Override
    protected RecyclerView getRecyclerView() {
        return mStationListView;
    }

    /**
     * Supplies the preloader with one logo URL per adapter position and builds the Glide request
     * for that URL at the fixed logo size.
     */
    private class PreloadModelProvider implements ListPreloader.PreloadModelProvider<String> {

        private final int size;

        PreloadModelProvider(final int size) {
            this.size = size;
        }

        @Override
        @NonNull
        public List<String> getPreloadItems(final int position) {
            // There is exactly one model per row, so the preloader's item count maps one to one
            // onto logos.
            return Collections.singletonList(getStationAdapter().getStation(position).getLogo());
        }

        @Override
        @Nullable
        public RequestBuilder<?> getPreloadRequestBuilder(@NonNull final String url) {
            return Glide.with(StationListFragment.this)
                    .load(url)
                    .apply(new RequestOptions().override(size));
        }
    }

}
