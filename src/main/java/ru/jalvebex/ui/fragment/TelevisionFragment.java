/*
 * Shows the stored stations in a leanback playback list. onCreate builds an adapter whose
 * presenter selector picks a presenter from each item's class, and onStart loads every station
 * from the database on an IO thread and hands the list to the adapter on the main thread. Stations
 * render as media rows showing their name. A header row type is registered with its own presenter,
 * which binds a fixed string resource.
 */
package ru.jalvebex.ui.fragment;

import android.os.Bundle;
import android.support.v17.leanback.app.PlaybackSupportFragment;
import android.support.v17.leanback.widget.AbstractMediaItemPresenter;
import android.support.v17.leanback.widget.AbstractMediaListHeaderPresenter;
import android.support.v17.leanback.widget.ArrayObjectAdapter;
import android.support.v17.leanback.widget.BaseOnItemViewClickedListener;
import android.support.v17.leanback.widget.ClassPresenterSelector;
import android.support.v17.leanback.widget.Presenter;
import android.support.v17.leanback.widget.Row;
import android.support.v17.leanback.widget.RowPresenter;

import com.crashlytics.android.Crashlytics;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import ru.jalvebex.R;
import ru.jalvebex.db.Database;
import ru.jalvebex.db.Station;

public class TelevisionFragment extends PlaybackSupportFragment implements BaseOnItemViewClickedListener {

    private ArrayObjectAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The selector chooses a presenter by the item's class, so only Station and
        // StationListHeader items can be bound; the adapter must exist before onStart fills it.
        adapter = new ArrayObjectAdapter(
                new ClassPresenterSelector()
                        .addClassPresenter(Station.class, new StationPresenter())
                        .addClassPresenter(StationListHeader.class, new StationListHeaderPresenter()));
        setAdapter(adapter);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so the list is reloaded each time the fragment becomes visible;
        // setItems with a null diff callback replaces the whole list. Load errors are logged to
        // Crashlytics instead of crashing.
        Database.stations().all()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(stations ->
                    adapter.setItems(stations, null),
                        Crashlytics::logException);
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Object row) {

    }

    private static class StationListHeader extends Row {

    }

    static class StationPresenter extends AbstractMediaItemPresenter {

        StationPresenter() {
            // Draws a separator line between consecutive station rows.
            setHasMediaRowSeparator(true);
        }

        @Override
        protected void onBindMediaDetails(ViewHolder holder, Object item) {
            // The cast relies on the selector routing only Station items to this presenter.
            Station station = (Station) item;
            holder.getMediaItemNameView().setText(station.getName());
        }
    }

    static class StationListHeaderPresenter extends AbstractMediaListHeaderPresenter {

        @Override
        protected void onBindMediaListHeaderViewHolder(ViewHolder holder, Object item) {
        // The header text is the fixed stations string, whatever item is bound.
        holder.getHeaderView().setText(R.string.stations);
    }

    }
}
