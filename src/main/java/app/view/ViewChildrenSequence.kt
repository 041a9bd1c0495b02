/*
 * Lazily walks a ViewGroup's hierarchy in pre-order. It yields each child and then, through a
 * nested sequence, everything under that child; the starting group itself is never yielded.
 */
package app.view

import android.view.View
import android.view.ViewGroup

/** Depth-first sequence of all descendants of [parent]. */
class ViewChildrenSequence(private val parent: ViewGroup) : Sequence<View> {

    override fun iterator(): Iterator<View> = sequence {
        for (index in 0 until parent.childCount) {
            val child = parent.getChildAt(index)
            yield(child)
            if (child is ViewGroup) {
                yieldAll(ViewChildrenSequence(child).iterator())
            }
        }
    }.iterator()
}
