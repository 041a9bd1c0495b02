/*
 * Base holder for a bottom-sheet player layout: it looks up the shared views and attaches to the
 * sheet's BottomSheetBehavior. It forwards every slide to onSlide and maps the settled states to
 * subclass hooks. The expanded state calls showCollapsed and the collapsed state calls reset. The
 * matching hook also runs once at construction, so views built while the sheet is already settled
 * start in the right layout.
 */
package playbackcontrols

import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetBehavior.BottomSheetCallback
import com.google.android.material.bottomsheet.BottomSheetBehavior.State
import ru.jalvebex.R
import ru.jalvebex.ui.widget.MarqueeTextView
import androidx.core.view.doOnNextLayout
import androidx.transition.TransitionManager

internal abstract class SheetViewHolder(view: View) {
    /**
     * Most lookups may be absent in a given layout and are typed nullable; sheetLayout is not.
     */
    val coverImage: ImageView? = view.findViewById(R.id.cover)
    val sheetLayout: ConstraintLayout = view.findViewById(R.id.sheet)
    val queueList: RecyclerView? = view.findViewById(R.id.queue)
    val titleView: MarqueeTextView? = view.findViewById(R.id.title)
    val subtitleView: MarqueeTextView? = view.findViewById(R.id.subtitle)
    val actionButton: ImageView? = view.findViewById(R.id.action)
    val controlButton: ImageView? = view.findViewById(R.id.control)
    val menuButton: ImageView? = view.findViewById(R.id.menu)
    val sheetBehavior: BottomSheetBehavior<View>
    /**
     * It is declared above init, so it is already assigned when init registers it.
     */
    internal val sheetCallback = SheetCallback(this)

    /**
     * A private function, not a class, that returns an anonymous callback forwarding to the given
     * holder.
     */
    private fun SheetCallback(viewHolder: SheetViewHolder) = object : BottomSheetCallback() {
        override fun onSlide(sheet: View, slideOffset: Float) {
            viewHolder.onSlide(sheet, slideOffset)
        }

        // Only the two settled states trigger a hook; dragging and settling states are left to
        // onSlide.
        override fun onStateChanged(
            sheet: View,
            @State newState: Int,
        ) = when (newState) {
            BottomSheetBehavior.STATE_EXPANDED -> {
                showCollapsed(sheet)
            }

            BottomSheetBehavior.STATE_COLLAPSED -> {
                reset(sheet)
            }

            else -> Unit
        }
    }

    init {
        val sheet = view.root
        // BottomSheetBehavior.from throws if this view's layout params carry no
        // BottomSheetBehavior.
        sheetBehavior = BottomSheetBehavior.from(sheet)

        sheetBehavior.addBottomSheetCallback(sheetCallback)

        // A measured sheet gets its state applied once this holder is built (posted, as the
        // subclasses' fields are set only after this init). Otherwise this waits for its next
        // layout (once: applying the state lays the sheet out again).
        if (sheet.isLaidOut && !sheet.isLayoutRequested) {
            sheet.post {
                // The other states do nothing here.
                when (sheetBehavior.state) {
                    BottomSheetBehavior.STATE_EXPANDED -> {
                        showCollapsed(sheet)
                    }

                    BottomSheetBehavior.STATE_COLLAPSED -> {
                        reset(sheet)
                    }
                }
            }
        } else {
            sheet.doOnNextLayout { v ->
                when (sheetBehavior.state) {
                    BottomSheetBehavior.STATE_EXPANDED -> {
                        showCollapsed(v)
                    }

                    BottomSheetBehavior.STATE_COLLAPSED -> {
                        reset(v)
                    }
                }
            }
        }
    }

    /**
     * Subclasses must handle every offset from 0 to 1, since it is called on every drag frame.
     */
    abstract fun onSlide(sheet: View, slideOffset: Float)

    abstract fun showCollapsed(sheet: View)

    /**
     * Overrides should call super so that pending transitions end before their own changes.
     */
    open fun reset(sheet: View) {
        // Ends the transitions still pending or running on the sheet layout, newest first
        TransitionManager.endTransitions(sheetLayout)
    }
}
