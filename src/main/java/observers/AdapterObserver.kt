package observers

import androidx.recyclerview.widget.RecyclerView.AdapterDataObserver
import ru.jalvebex.ui.widget.RecyclerView

/**
 * Keeps the list's empty view in step with its adapter: every change to the adapter's items
 * shows or hides it. [kind] 0 is the only kind the list registers.
 */
class AdapterObserver(private val recyclerView: RecyclerView, private val kind: Int) : AdapterDataObserver() {
    override fun onChanged() {
        recyclerView.updateEmptyView()
    }

    override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
        recyclerView.updateEmptyView()
    }

    override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
        recyclerView.updateEmptyView()
    }
}
