package app.player2

import android.os.Build
import androidx.recyclerview.widget.RecyclerView
import app.db2.StationRepository2
import app.recycler.ItemAnimationBase
import app.recycler.ViewHolder
import app.station.StationStore
import app.station2.StationAdapter
import app.util.CachedRef
import app.util.ErrorHandler
import app.util.Schedulers
import app.view.ViewHelper

class ItemAnimationResetter(private val repository: StationRepository2, store: StationStore, private val errorHandler: ErrorHandler) : ItemAnimationBase() {
    private var holderTracker: StationAdapter? = null
    private var counter = 0
    private var cachedRef: CachedRef = CachedRef(Schedulers.IO, 1)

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
            val z = view.getTag(R.id.originalElevation) as? Float
            if(z != null) {
                ViewHelper.setElevation(view, z)
            }
            view.setTag(R.id.originalElevation, null)
        }
        view.translationY = 0.0f
        view.translationX = 0.0f
        view.alpha = 1.0f
        view.isActivated = false
    }
}
