package home

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.db2.StationRepository
import app.station2.StationAdapter
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.Collections

/**
 * Drag-to-reorder of the favourites list (swiping is off): a move swaps the rows at once, then
 * every station's sort is written as its new index, off the main thread. [adapter] is the list
 * shown now (StationListFragment sets it).
 */
class StationsTouchCallback(val repository: StationRepository) :
    ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {

    var adapter: StationAdapter? = null

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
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

    override fun onMoved(
        recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, fromPos: Int,
        target: RecyclerView.ViewHolder, toPos: Int, x: Int, y: Int
    ) {
        super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y)
        val stations = adapter?.stations ?: return
        val sorts = ArrayList<Pair<String, Int>>(stations.size)
        stations.forEachIndexed { index, station -> sorts.add(station.key to index) }
        // Errors are only logged; the order on screen stays.
        repository.updateSorts(sorts).subscribeOn(Schedulers.io()).subscribe({}, { it.printStackTrace() })
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
    }
}
