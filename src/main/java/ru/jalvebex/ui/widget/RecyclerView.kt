/*
 * Extends RecyclerView to show an optional empty-state view while there is no adapter or the
 * adapter has zero items, and to hide it otherwise. setAdapter moves one observer from the old
 * adapter to the new one and refreshes the empty view. setEmptyView styles text views before
 * storing them.
 */
package ru.jalvebex.ui.widget

import android.content.Context
import androidx.core.content.ContextCompat
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import observers.AdapterObserver
import ru.jalvebex.R
import typefaces.typeface

class RecyclerView(
    context: Context,
    attrs: AttributeSet?,
) : androidx.recyclerview.widget.RecyclerView(context, attrs, 0) {

    /**
     * setAdapter moves this single instance between adapters, so it is registered on at most one
     * adapter at a time.
     */
    private val adapterObserver = AdapterObserver(this, 0)
    private var emptyView: View? = null

    // Shows the empty view while there is no adapter or it has no items
    fun updateEmptyView() {
        val adapter = adapter
        val emptyView = emptyView

        if (emptyView == null) {
            return
        }

        val newVisibility = if (adapter == null || adapter.itemCount == 0) {
            View.VISIBLE
        } else {
            View.GONE
        }

        emptyView.visibility = newVisibility
    }

    override fun setAdapter(adapter: Adapter<*>?) {
        val oldAdapter = getAdapter()
            // Unregistering before the swap stops the old adapter from notifying this view later.
            oldAdapter?.unregisterAdapterDataObserver(adapterObserver)
        super.setAdapter(adapter)
            adapter?.registerAdapterDataObserver(adapterObserver)
        updateEmptyView()
    }

    fun setEmptyView(view: View?) {
        // Only a TextView gets the font and colour; other views are stored unchanged.
        if (view is TextView) {
            view.typeface = context.typeface("fonts/RobotoCondensed-Regular.ttf")
            view.setTextColor(ContextCompat.getColorStateList(context, R.color.empty_view_text))
        }

        // Any earlier empty view is dropped without being hidden, so its last visibility stays as
        // it was.
        emptyView = view
        updateEmptyView()
    }
}
