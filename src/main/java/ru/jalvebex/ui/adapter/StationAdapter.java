/*
 * Abstract base for station RecyclerView adapters. It holds the station list, the current station
 * and an editing flag. A key-to-position map lets a change of current station rebind only the
 * affected rows instead of the whole list. Subclasses read isSelected, getTag and isEditing while
 * binding rows.
 */
package ru.jalvebex.ui.adapter;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.jalvebex.db.Station;

public abstract class StationAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {

    /**
     * Maps each station key to its index in mStationList. With duplicate keys the last index wins,
     * because later puts overwrite earlier ones.
     */
    private final Map<String, Integer> mStationPositions = new HashMap<>();

    @NonNull
    private List<Station> mStationList = Collections.emptyList();

    @Nullable
    private Station mCurrentStation;

    private boolean mEditing;

    StationAdapter(final boolean hasStableIds) {
        // Both subclasses pass false here.
        setHasStableIds(hasStableIds);
    }

    @UiThread
    public void refresh(@Nullable final List<Station> stationList) {
        // A null list is treated as empty, so getItemCount returns 0 instead of failing.
        if (stationList != null) {
            mStationList = stationList;
        } else {
            mStationList = Collections.emptyList();
        }

        // The map is rebuilt before notifying, so a later setCurrentStation finds rows in the new
        // list.
        resetStationPositions();
        notifyDataSetChanged();
   }

    @Override
    public long getItemId(final int position) {
        // The id is just the position, so it changes whenever a station moves.
        return position;
    }

    @Override
    public int getItemCount() {
        return mStationList.size();
    }

    @NonNull
    public Station getStation(final int position) {
        return mStationList.get(position);
    }

    /**
     * Rebinds both the old and new rows. For example, switching from the station at index 2 to one
     * at index 5 notifies rows 2 and 5. A station whose key is not in the map is silently skipped.
     */
    public void setCurrentStation(@Nullable final Station currentStation) {
        final Station previousStation = mCurrentStation;
        mCurrentStation = currentStation;
        notifyItemChanged(previousStation);
        notifyItemChanged(currentStation);
    }

    /**
     * This lookup is what keeps a current-station change from rebinding the whole list.
     */
    private void notifyItemChanged(@Nullable final Station station) {
        if (station != null) {
            final Integer position = mStationPositions.get(station.getKey());
            if (position != null) {
                notifyItemChanged(position);
            }
        }
    }

    public void notifyCurrentStation() {
        notifyItemChanged(mCurrentStation);
    }

    /**
     * The map only follows mStationList through this method, so it must be called again whenever
     * the list order changes outside refresh.
     */
    public void resetStationPositions() {
        mStationPositions.clear();
        for (int i = 0; i < mStationList.size(); i++) {
            final Station station = mStationList.get(i);
            mStationPositions.put(station.getKey(), i);
        }
    }

    @Nullable
    String getTag() {
        // Returns the current station's tag, or null when there is no current station. Rows
        // compare it with their button types.
        return mCurrentStation != null ? mCurrentStation.getTag() : null;
    }

    /* package */ boolean isEditing() {
        return mEditing;
    }

    public void setEditing(final boolean editing) {
        mEditing = editing;
        // Editing changes how every row looks, so all rows are rebound.
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(final int position) {
        return super.getItemViewType(position);
    }

    /* package */ boolean isSelected(final int position) {
        // Uses Station.equals against the current station. When there is no current station, this
        // is equals(null).
        return getStation(position).equals(mCurrentStation);
    }

    @Keep
    @NonNull
    public final List<Station> getStationList() {
        // Returns the live list, not a copy, so a reorder through it must be followed by
        // resetStationPositions.
        return mStationList;
    }
}
