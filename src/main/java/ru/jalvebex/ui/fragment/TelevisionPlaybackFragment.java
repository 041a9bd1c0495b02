/*
 * Hosts leanback playback controls over the station grid and drives a MediaPlayerGlue that plays
 * the chosen station. onCreateView slips a frame beneath the playback overlay. On first creation,
 * onViewCreated puts a TelevisionGridFragment in that frame and hides the controls. Playing a
 * station, whether from the grid or the favorites row, goes through prepareAndPlay, which starts
 * the glue and brings up the controls. Showing the overlay moves focus onto the controls and
 * hiding it clears focus. Between onStart and onStop, favorite stations are observed and kept as a
 * second row below the controls, added or removed as the list fills or empties.
 */
package ru.jalvebex.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v17.leanback.app.PlaybackSupportFragment;
import android.support.v17.leanback.app.PlaybackSupportFragmentGlueHost;
import android.support.v17.leanback.app.RowsSupportFragment;
import android.support.v17.leanback.widget.Action;
import android.support.v17.leanback.widget.ArrayObjectAdapter;
import android.support.v17.leanback.widget.BaseOnItemViewClickedListener;
import android.support.v17.leanback.widget.ClassPresenterSelector;
import android.support.v17.leanback.widget.ListRow;
import android.support.v17.leanback.widget.ListRowPresenter;
import android.support.v17.leanback.widget.ObjectAdapter;
import android.support.v17.leanback.widget.PlaybackControlsRow;
import android.support.v17.leanback.widget.PlaybackControlsRowPresenter;
import android.support.v17.leanback.widget.Presenter;
import android.support.v17.leanback.widget.RowPresenter;
import android.support.v17.leanback.widget.VerticalGridView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import ru.jalvebex.R;
import ru.jalvebex.db.Database;
import ru.jalvebex.db.Station;
import ru.jalvebex.util.MediaPlayerGlue;

public class TelevisionPlaybackFragment extends PlaybackSupportFragment implements BaseOnItemViewClickedListener {
    public static final String TAG = TelevisionPlaybackFragment.class.getName();

    private final CompositeDisposable disposable = new CompositeDisposable();
    /**
     * Rows of the overlay; when the stations row is present, it sits at index 1.
     */
    private ArrayObjectAdapter playbackAdapter;
    /**
     * Holds the favorite stations shown in StationsRow; this same instance is refilled on each
     * emission.
     */
    private ArrayObjectAdapter adapter;
    private MediaPlayerGlue playerGlue;

    @Nullable
    private VerticalGridView getVerticalGridView() {
        // The controls rows live in a child fragment in the playback_controls_dock container; this
        // is null until that fragment exists.
        RowsSupportFragment controlsFragment = (RowsSupportFragment)getChildFragmentManager().findFragmentById(R.id.playback_controls_dock);
        if (controlsFragment != null) {
            return controlsFragment.getVerticalGridView();
        } else {
            return null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackgroundType(BG_DARK);

        playerGlue = new MediaPlayerGlue(getActivity());
        // The glue host binds the glue's controls and playback callbacks to this fragment.
        playerGlue.setHost(new PlaybackSupportFragmentGlueHost(this));

        // The selector chooses a presenter by row class, so the controls row and the favorites row
        // can share one adapter.
        playbackAdapter = new ArrayObjectAdapter(new ClassPresenterSelector()
                .addClassPresenter(PlaybackControlsRow.class, new PlaybackControlsRowPresenter())
                .addClassPresenter(ListRow.class, new StationsRowPresenter()));
        setAdapter(playbackAdapter);
        adapter = new ArrayObjectAdapter(new TelevisionGridFragment.StationPresenter());
        setOnItemViewClickedListener(this);
        // With auto hide off, the overlay stays until it is hidden explicitly, as onViewCreated
        // does on first creation.
        setControlsOverlayAutoHideEnabled(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup viewGroup = (ViewGroup)super.onCreateView(inflater, container, savedInstanceState);
        if (viewGroup != null) {
            // Added at index 0 so the frame is drawn beneath the playback views, with the grid
            // appearing behind the overlay.
            viewGroup.addView(LayoutInflater.from(getContext()).inflate(R.layout.frame, viewGroup, false), 0);
        }
        return viewGroup;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Runs only on first creation. After a restore, the child fragment manager brings the grid
        // back itself, and adding it again would stack a second grid.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction().add(R.id.frame, new TelevisionGridFragment()).commit();
            // Posted so the overlay is hidden only after the view is laid out, leaving the grid
            // visible at start.
            view.post(() -> hideControlsOverlay(false));
        }
    }

    private void requestFocus() {
        final View view = getView();
        if (view != null) {
            // Posted because the controls fragment and its grid may not be attached yet when the
            // overlay starts showing.
            view.post(() -> {
                VerticalGridView verticalGridView = getVerticalGridView();
                if (verticalGridView != null) {
                    verticalGridView.requestFocus();
                }
            });
        }
    }

    private void clearFocus() {
        final View view = getView();
        if (view != null) {
            // Takes focus away from whatever view inside this fragment held it when the overlay
            // was hidden.
            view.post(() -> {
                View focused = view.findFocus();
                if (focused != null) {
                    focused.clearFocus();
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the glue created in onCreate. This happens only on destroy, while onStop merely
        // stops it.
        playerGlue.close();
    }

    @CallSuper
    @Override
    public void showControlsOverlay(boolean runAnimation) {
        super.showControlsOverlay(runAnimation);
        requestFocus();
    }

    @CallSuper
    @Override
    public void hideControlsOverlay(boolean runAnimation) {
        super.hideControlsOverlay(runAnimation);
        clearFocus();
    }

    @Override
    public void onStart() {
        super.onStart();
        playerGlue.onStart();
        disposable.add(Database.stations().favoriteList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setFavoriteList, Crashlytics::logException));
    }

    private void setFavoriteList(List<Station> stations) {
        adapter.setItems(stations, null);
        // The stations row is kept at index 1, and a size below 2 means it is absent, so the row
        // is added at most once. For example, going from no favorites to two adds the row, and
        // going back to none removes index 1, while the adapter always keeps the latest list.
        if (stations.isEmpty()) {
            playbackAdapter.removeItems(1, 1);
        } else if (playbackAdapter.size() < 2) {
            playbackAdapter.add(new StationsRow(getContext(), adapter));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        playerGlue.onStop();
        disposable.clear();
    }

    @Override
    public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                              RowPresenter.ViewHolder rowViewHolder, Object row) {
        if (item instanceof Station) {
            prepareAndPlay((Station)item);
        } else if (item instanceof Action) {
            Action action = (Action)item;
            // Actions are told apart by fixed ids: one toggles the favorite state of the current
            // station, and the other moves the glue to its next bitrate. Any other action is
            // ignored here.
            if (action.getId() == 2131362019L) {
                playerGlue.toggleFavorite();
            } else if (action.getId() == 2131362015L) {
                playerGlue.nextBitrate();
            }
        }
    }

    public void prepareAndPlay(@NonNull final Station station) {
        playerGlue.play(station);
        // Shows the overlay only when it is hidden, which also moves focus onto the controls
        // through showControlsOverlay.
        if (!isControlsOverlayVisible()) {
            showControlsOverlay(true);
        }
    }

    /**
     * A plain ListRow subtype; the selector's ListRow entry maps it to StationsRowPresenter.
     */
    private static class StationsRow extends ListRow {
        StationsRow(Context context, ObjectAdapter adapter) {
            super(adapter);
        }
    }

    /**
     * Behaves exactly as a standard ListRowPresenter.
     */
    private static class StationsRowPresenter extends ListRowPresenter {
    }
}
