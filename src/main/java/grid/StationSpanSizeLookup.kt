package grid

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.station2.StationAdapter

/**
 * Span sizes of the station list: in the grid (expanded rows, view type 1) each station takes one
 * span; in the list (compact rows) each takes the whole row.
 */
class StationSpanSizeLookup(val recyclerView: RecyclerView) : GridLayoutManager.SpanSizeLookup() {
    override fun getSpanSize(position: Int): Int {
        val adapter = recyclerView.adapter as? StationAdapter
        val layoutManager = recyclerView.layoutManager as? GridLayoutManager ?: return 1
        return if (adapter != null && adapter.viewType == 1) 1 else layoutManager.spanCount
    }
}
