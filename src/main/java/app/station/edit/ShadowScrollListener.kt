package app.station.edit

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Shows [shadow] (under the app bar) while the list is scrolled away from its top. */
class ShadowScrollListener(val shadow: View, val kind: Int) : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        shadow.alpha = if (recyclerView.canScrollVertically(-1)) 1.0f else 0.0f
    }
}
