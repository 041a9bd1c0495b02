/*
 * Lets users reorder the station list by dragging and saves the new order to the database. During
 * a drag, onMove swaps items in the adapter's list and updates the screen. After each move,
 * onMoved writes the whole list's order on an io thread. Swiping is disabled because the callback
 * passes 0 as its swipe directions, so onSwiped does nothing.
 */
package ru.jalvebex.util;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.crashlytics.android.Crashlytics;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.List;

import ru.jalvebex.db.Database;
import ru.jalvebex.db.Station;
import ru.jalvebex.ui.adapter.StationAdapter;

public class StationsTouchHelper extends ItemTouchHelper {

    public StationsTouchHelper(@NonNull StationAdapter adapter, int dragDirs) {
        super(new Callback(adapter, dragDirs));
    }

    private static class Callback extends ItemTouchHelper.SimpleCallback {

        @NonNull
        private final StationAdapter<?> adapter;

        Callback(@NonNull StationAdapter<?> adapter, int dragDirs) {
            super(dragDirs, 0);
            this.adapter = adapter;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            int fromPosition = viewHolder.getAdapterPosition();
            int toPosition = target.getAdapterPosition();
            // Swapping instead of removing and inserting keeps the list matching the displayed
            // rows for each step of the drag.
            Collections.swap(adapter.getStationList(), fromPosition, toPosition);
            // Renumbered after the swap so stored positions match list indexes.
            adapter.resetStationPositions();
            adapter.notifyItemMoved(fromPosition, toPosition);
            // Returning true tells ItemTouchHelper the move happened, which leads to the onMoved
            // call below.
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }

        @Override
        @SuppressLint("CheckResult")
        public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {
            // The result is only used to log errors to Crashlytics, which is why CheckResult is
            // suppressed.
            Completable.fromAction(() -> dump(adapter.getStationList()))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(() -> { }, Crashlytics::logException);
        }

        @WorkerThread
        private void dump(@NonNull List<Station> stations) {
            // A single transaction covers the whole list, and each station's sort value is its
            // index, starting at 0.
            Database.instance().runInTransaction(() -> {
                for (int i = 0; i < stations.size(); ++i) {
                    Database.stations().updateSort(stations.get(i).getKey(), i);
                }
            });
        }

    }

}
