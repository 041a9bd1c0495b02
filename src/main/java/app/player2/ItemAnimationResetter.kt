package app.player2

import android.os.Build
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.db2.StationRepository2
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import app.station.StationStore
import app.station2.StationAdapter
import androidx.recyclerview.R
import errors.ErrorHandler
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.Collections
import androidx.core.view.ViewCompat

class ItemAnimationResetter(private val repository: StationRepository2, store: StationStore, private val errorHandler: ErrorHandler) : ItemTouchHelper.Callback() {
    var adapter: StationAdapter? = null
    private var counter = 0

    /**
     * Returns the item view to rest: original elevation, zero translation, full alpha and not
     * activated.
     */
    override fun  clearView(recyclerView: RecyclerView, viewHolder: ViewHolder) {
        val view = viewHolder.itemView
        // Elevation exists only from Lollipop. The saved tag is cleared after restoring, so a
        // later pass cannot reuse a stale value.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A missing or non-Float tag leaves elevation unchanged.
            val elevation = view.getTag(R.id.item_touch_helper_previous_elevation) as? Float
            if(elevation != null) {
                ViewCompat.setElevation(view, elevation)
            }
            view.setTag(R.id.item_touch_helper_previous_elevation, null)
        }
        view.translationY = 0.0f
        view.translationX = 0.0f
        view.alpha = 1.0f
        view.isActivated = false
    }

    /**
     * Rows are dragged up and down, and the expanded layout's tiles (view type 1) sideways too;
     * swiping is off.
     */
    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: ViewHolder): Int {
        val sideways = if (adapter?.viewType == 1) ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT else 0
        return makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN or sideways, 0)
    }

    /**
     * Swaps the two rows in the adapter's list before notifyItemMoved, so the data already
     * matches when the move animates. True reports the move as done, which calls onMoved.
     */
    override fun onMove(recyclerView: RecyclerView, viewHolder: ViewHolder, target: ViewHolder): Boolean {
        val adapter = adapter ?: return false
        val fromPosition = viewHolder.bindingAdapterPosition
        val toPosition = target.bindingAdapterPosition
        if (fromPosition == RecyclerView.NO_POSITION || toPosition == RecyclerView.NO_POSITION) return false
        val stations = adapter.stations.toMutableList()
        Collections.swap(stations, fromPosition, toPosition)
        adapter.stations = stations
        adapter.notifyItemMoved(fromPosition, toPosition)
        return true
    }

    /**
     * Each move writes every station's sort (its index in the list) off the main thread. Errors
     * are only reported; the order on screen stays.
     */
    override fun onMoved(
        recyclerView: RecyclerView, viewHolder: ViewHolder, fromPos: Int,
        target: ViewHolder, toPos: Int, x: Int, y: Int
    ) {
        super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y)
        val stations = adapter?.stations ?: return
        val sorts = ArrayList<Pair<String, Int>>(stations.size)
        stations.forEachIndexed { index, station -> sorts.add(station.key to index) }
        repository.updateSorts(sorts)
            .subscribeOn(Schedulers.io())
            .subscribe({ }, errorHandler::report)
    }

    override fun onSwiped(viewHolder: ViewHolder, direction: Int) {
    }
}
