package app.view

import android.view.View
import android.view.ViewGroup

/** Sequence of [view] followed by all of its descendants. */
class ViewTreeSequence(private val view: View) : Sequence<View> {

    /**
     * The root comes first; a view that is not a ViewGroup yields only itself.
     */
    override fun iterator(): Iterator<View> = sequence {
        yield(view)
        if (view is ViewGroup) {
            yieldAll(ViewChildrenSequence(view).iterator())
        }
    }.iterator()
}
