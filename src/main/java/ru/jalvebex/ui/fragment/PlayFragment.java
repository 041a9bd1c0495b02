/*
 * Runs the radio screen: a collapsing bar holding a search child fragment, a swappable list or
 * grid child fragment of stations, a dismissible notification banner, and toolbar actions for
 * favorites, lock and layout. Station lists come from database queries chosen by the search query
 * and the favorites setting; they run on an IO thread and are pushed into the child fragment's
 * adapter on the main thread. Refresh state arrives as EventBus events while the fragment is
 * started, since it registers in onStart and unregisters in onStop, which also cancels any pending
 * query. The child fragment reference and the search query survive recreation through the saved
 * state bundle.
 */
package ru.jalvebex.ui.fragment;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.jalvebex.ApiService;
import ru.jalvebex.MainActivity;
import ru.jalvebex.R;
import ru.jalvebex.db.Database;
import ru.jalvebex.db.Station;
import ru.jalvebex.event.RefreshEvent;
import ru.jalvebex.ui.adapter.StationAdapter;
import ru.jalvebex.util.Android;
import ru.jalvebex.util.Settings;
import ru.jalvebex.viewmodel.NotificationViewModel;

public class PlayFragment extends BaseFragment {

    /**
     * Bundle key for the search query, and also the extra read from a search result intent in
     * onActivityResult.
     */
    private static final String SEARCH_QUERY = "search_query";
    /**
     * Key under which the child manager records the current station fragment by reference.
     */
    private static final String STATION_FRAGMENT = "station_fragment";
    /**
     * Holds the current database query subscription; it is cleared before each new query so only
     * the latest result reaches the adapter.
     */
    private final CompositeDisposable mDisposable = new CompositeDisposable();
    /**
     * Menu items are captured in onCreateOptionsMenu and stay null before that, so every update
     * method checks them first.
     */
    @Nullable
    private MenuItem mStarredItem;
    @Nullable
    private MenuItem mLockToggleItem;
    @Nullable
    private MenuItem mViewToggleItem;
    @Nullable
    private MenuItem mAutoItem;
    @Nullable
    private MenuItem mExitItem;
    /**
     * The current list or grid child: created fresh, restored from saved state, or replaced by
     * toggleView.
     */
    private StationFragment mStationFragment;
    private AppBarLayout mRadioBarLayout;
    /**
     * Last state reported by a RefreshEvent, or false after an offline attempt.
     */
    private boolean mRefreshing;
    /**
     * Null or empty means no search, so refresh falls back to favorites or all stations.
     */
    private String mSearchQuery;
    /**
     * Obtained with the activity as owner, so the instance outlives this fragment's view and is
     * shared through that activity's store.
     */
    private NotificationViewModel viewModel;

    public PlayFragment() {
        // Without this the host would never call onCreateOptionsMenu or onOptionsItemSelected for
        // this fragment.
        setHasOptionsMenu(true);
    }

    public static PlayFragment newInstance() {
        Bundle args = new Bundle();
        PlayFragment fragment = new PlayFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.radio_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View radioBarShadow = view.findViewById(R.id.radio_bar_shadow);
        View notificationLayout = view.findViewById(R.id.notification);
        TextView notificationText = view.findViewById(R.id.notification_text);
        mRadioBarLayout = view.findViewById(R.id.radio_bar);
        // verticalOffset is zero or negative, so with a bar height of 120 an offset of -60 keeps
        // the shadow visible, while -120 means fully collapsed and hides it.
        mRadioBarLayout.addOnOffsetChangedListener((appBarLayout, verticalOffset) ->
                radioBarShadow.setVisibility(-verticalOffset < appBarLayout.getHeight() ? View.VISIBLE : View.GONE));
        // On first creation the children are added; after recreation the child manager has already
        // restored them, so only the reference is looked up, which avoids adding duplicates.
        if (savedInstanceState == null) {
            if (Settings.isGridView()) {
                setStationFragment(StationGridFragment.newInstance());
            } else {
                setStationFragment(StationListFragment.newInstance());
            }
            addSearchView();
        } else {
            mStationFragment = (StationFragment) getChildFragmentManager().getFragment(savedInstanceState, STATION_FRAGMENT);
        }
        viewModel = ViewModelProviders
                .of(requireActivity())
                .get(NotificationViewModel.class);
        // Bound to the view lifecycle so the observer is dropped with the view; a null
        // notification or one with empty text hides the banner.
        viewModel.getNotification().observe(getViewLifecycleOwner(), notification -> {
            if (notification != null && !TextUtils.isEmpty(notification.getText())) {
                notificationLayout.setVisibility(View.VISIBLE);
                notificationText.setText(notification.getText());
            } else {
                notificationLayout.setVisibility(View.GONE);
            }
        });
        // Close delegates to the view model rather than hiding the banner directly.
        view.findViewById(R.id.notification_close).setOnClickListener(v -> viewModel.hideNotification());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored before the view exists, so the query is in place when refresh first runs.
        if (savedInstanceState != null) {
            mSearchQuery = savedInstanceState.getString(SEARCH_QUERY);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Null if state is saved before onViewCreated ran; putFragment lets onViewCreated find the
        // same child again.
        if (mStationFragment != null) {
            getChildFragmentManager().putFragment(outState, STATION_FRAGMENT, mStationFragment);
        }
        outState.putString(SEARCH_QUERY, mSearchQuery);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Cleared first so items already in the menu are not duplicated by the inflate.
        menu.clear();
        inflater.inflate(R.menu.radio_menu, menu);
        mStarredItem = menu.findItem(R.id.starred);
        mLockToggleItem = menu.findItem(R.id.lock);
        mViewToggleItem = menu.findItem(R.id.view);
        mAutoItem = menu.findItem(R.id.car);
        mExitItem = menu.findItem(R.id.exit);
        // The equalizer action is never shown on this screen.
        menu.findItem(R.id.equalizer).setVisible(false);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Icons mirror Settings, so they are reapplied every time the menu is prepared.
        updateMenuItems();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateMenuItems();
    }

    /**
     * In landscape the car and exit items are forced onto the bar; in portrait exit moves to the
     * overflow and car shows only if there is room.
     */
    private void updateMenuItems() {
        updateStarredItem();
        updateToggleViewItem();
        updateToggleLockItem();
        if (mAutoItem != null && mExitItem != null) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mAutoItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                mExitItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            } else {
                mAutoItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                mExitItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
        }
    }

    private void updateStarredItem() {
        if (mStarredItem != null) {
            if (Settings.isStarredSelected()) {
                mStarredItem.setIcon(R.drawable.ic_action_favorite);
            } else {
                mStarredItem.setIcon(R.drawable.ic_action_favorite_border);
            }
        }
    }

    private void updateToggleLockItem() {
        if (mLockToggleItem != null) {
            if (Settings.isLocked()) {
                mLockToggleItem.setIcon(R.drawable.ic_lock_outline_white_24dp);
            } else {
                mLockToggleItem.setIcon(R.drawable.ic_lock_open_accent_24dp);
            }
        }
    }

    private void updateToggleViewItem() {
        if (mViewToggleItem != null) {
            if (Settings.isGridView()) {
                mViewToggleItem.setIcon(R.drawable.ic_action_view_list);
            } else {
                mViewToggleItem.setIcon(R.drawable.ic_action_view_module);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.starred:
                toggleStarred();
                return true;
            case R.id.lock:
                toggleLock();
                return true;
            case R.id.view:
                toggleView();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sorting is offered only while favorites are shown and the list is unlocked: starred true and
     * locked false enables it, any other pair disables it. The reload follows because the query
     * source changed.
     */
    private void toggleStarred() {
        Settings.setStarredSelected(!Settings.isStarredSelected());
        updateStarredItem();
        if (mStationFragment != null) {
            mStationFragment.setSortingEnabled(Settings.isStarredSelected() && !Settings.isLocked());
        }
        refresh();
    }

    /**
     * Clears both favorites and history filters and reloads; only the starred icon is refreshed
     * here.
     */
    public void reset() {
        Settings.setStarredSelected(false);
        Settings.setHistorySelected(false);
        updateStarredItem();
        refresh();
    }

    /**
     * Locking changes no data, so there is no reload; it only recomputes sorting and has the
     * adapter re-mark the current station.
     */
    private void toggleLock() {
        Settings.setLocked(!Settings.isLocked());
        updateToggleLockItem();
        if (mStationFragment != null) {
            mStationFragment.setSortingEnabled(Settings.isStarredSelected() && !Settings.isLocked());
            StationAdapter stationAdapter = mStationFragment.getStationAdapter();
            if (stationAdapter != null) {
                stationAdapter.notifyCurrentStation();
            }
        }
    }

    /**
     * The setting is flipped first so the new child matches it and the icon then shows the other
     * layout.
     */
    private void toggleView() {
        Settings.setGridView(!Settings.isGridView());
        if (Settings.isGridView()) {
            setStationFragment(StationGridFragment.newInstance());
        } else {
            setStationFragment(StationListFragment.newInstance());
        }
        updateToggleViewItem();
    }

    /**
     * Added only on first creation, tagged so it can be found later by SearchFragment.TAG.
     */
    private void addSearchView() {
        SearchFragment fragment = SearchFragment.newInstance(R.string.radio_search_hint);
        getChildFragmentManager().beginTransaction()
                .replace(R.id.radio_bar_container, fragment, SearchFragment.TAG)
                .commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateMenuItems();
        // While resumed, the hardware volume keys adjust music volume; onPause restores the
        // default stream.
        requireActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
        Android.hideKeyboard(getView());
    }

    @Override
    public void onPause() {
        getActivity().setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
        super.onPause();
    }

    /**
     * The bar is expanded so the new list starts with the search bar visible;
     * commitAllowingStateLoss lets the swap run even after state was saved, though such a swap can
     * be lost on restoration.
     */
    private void setStationFragment(StationFragment fragment) {
        expandRadioBar();
        mStationFragment = fragment;
        getChildFragmentManager().beginTransaction()
                .replace(R.id.radio_container, mStationFragment)
                .commitAllowingStateLoss();
    }

    /**
     * Nothing happens without a context. Online, ApiService is asked to refresh; offline, the
     * spinner is stopped and a retry action calls this method again.
     */
    public void refreshStationList() {
        Context context = getContext();
        if (context != null) {
            if (Android.isOnline(context)) {
                ApiService.refresh(context, true);
            } else if (getView() != null) {
                setRefreshing(false);
                Snackbar.make(getView(), R.string.check_your_connection, Snackbar.LENGTH_LONG)
                        .setAction(R.string.redo, v -> refreshStationList())
                        .show();
            }
        }
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    /**
     * Delivered on the main thread, and only while registered between onStart and onStop.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshEvent(@NonNull RefreshEvent event) {
        setRefreshing(event.isRefreshing());
    }

    /**
     * Each state change also reloads from the database, but only once a station child exists to
     * show the result.
     */
    private void setRefreshing(boolean refreshing) {
        mRefreshing = refreshing;
        if (mStationFragment != null) {
            mStationFragment.setRefreshing(refreshing);
            refresh();
        }
    }

    /**
     * A non-empty search query takes precedence over the favorites setting; otherwise favorites or
     * all stations are loaded. Errors are logged to Crashlytics and the list is left as it was.
     */
    public void refresh() {
        // Disposing the previous query keeps a slower stale result from overwriting a newer one.
        mDisposable.clear();
        Single<List<Station>> single;
        if (TextUtils.isEmpty(mSearchQuery)) {
            if (Settings.isStarredSelected()) {
                single = Database.stations().favorites();
            } else {
                single = Database.stations().all();
            }
        } else {
            single = Database.stations().search(mSearchQuery);
        }
        mDisposable.add(single
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::refresh, Crashlytics::logException));
    }

    /**
     * Results are dropped if the child or its adapter is not ready yet.
     */
    public void refresh(@NonNull List<Station> stations) {
        if (mStationFragment != null) {
            StationAdapter stationAdapter = mStationFragment.getStationAdapter();
            if (stationAdapter != null) {
                stationAdapter.refresh(stations);
            }
        }
    }

    private void search(String query) {
        mSearchQuery = query;
        refresh();
    }

    /**
     * Request and result codes are ignored; any result carrying the search action sets the query,
     * and a missing extra gives null, which refresh treats as no search.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null && data.getAction() != null) {
            if ("ru.jalvebex.action.search".equals(data.getAction())) {
                search(data.getStringExtra(SEARCH_QUERY));
            }
        }
    }

    /**
     * Does nothing when the host is not MainActivity.
     */
    public void play(@NonNull Station station) {
        MainActivity mainActivity = getMainActivity();
        if (mainActivity != null) {
            mainActivity.play(station);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregister in onStop, since EventBus rejects a second registration of the
        // same subscriber.
        EventBus.getDefault().register(this);
        expandRadioBar();
        // viewModel is set in onViewCreated, which runs before onStart.
        viewModel.loadNotification();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        // Cancels any in-flight query so no result is delivered while stopped.
        mDisposable.clear();
        super.onStop();
    }

    private void expandRadioBar() {
        mRadioBarLayout.setExpanded(true);
    }

    public AppBarLayout getRadioBarLayout() {
        return mRadioBarLayout;
    }

    @Override
    public boolean onBackPressed() {
        FragmentManager childFragmentManager = getChildFragmentManager();
        // Pops the child back stack only when it has entries; false lets the host handle the back
        // press.
        return childFragmentManager.getBackStackEntryCount() > 0 && childFragmentManager.popBackStackImmediate();
    }

    public void createStation() {
        getMainActivity().createStation(null);
    }

}
