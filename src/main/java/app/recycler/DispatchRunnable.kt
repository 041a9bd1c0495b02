/*
 * Runs one of two jobs, chosen by the constructor through type. Type 0 executes a Task on a
 * TaskRunner and passes the result, with the task's callback, to ResultCallbacks.deliver. Type 1
 * checks on each run whether a swipe can be handed on. It posts itself back to the view until the
 * item animator's f() is false and every entry in the helper's p list has l set.
 */
package app.recycler

import callbacks.ResultCallbacks
import touch.ItemTouchCallback

class DispatchRunnable : Runnable {

    private val type: Int
    private val source: Any
    private val item: Any

    constructor(source: TaskRunner, item: Task) {
        type = 0
        this.source = source
        this.item = item
    }

    constructor(helper: u0.y_2, animation: u0.v_2, swipeDir: Int) {
        type = 1
        source = helper
        item = animation
    }

    override fun run() {
        when (type) {
            0 -> {
                val task = item as Task
                val baton = task.callback
                val result = (source as TaskRunner).execute(task)
                ResultCallbacks.deliver(baton, result)
            }
            else -> {
                val animation = item as u0.v_2
                val viewHolder = animation.e
                val helper = source as u0.y_2
                val recyclerView = helper.r
                // If any of these checks fails, nothing is posted again and the retries stop.
                if (recyclerView != null && recyclerView.t && !animation.k && viewHolder.c() != -1) {
                    val itemAnimator = helper.r.itemAnimator
                    if (itemAnimator == null || !itemAnimator.f()) {
                        val recoverAnimations = helper.p
                        val size = recoverAnimations.size
                        var i = 0
                        // Stops at the first entry whose l is false, so i reaches size only when
                        // every entry has l set or the list is empty.
                        while (i < size) {
                            if (!(recoverAnimations[i] as u0.v_2).l) {
                                break
                            }
                            i++
                        }
                        if (i >= size) {
                            // All recover animations ended: the swipe is handed to the callback, which does nothing more
                            helper.m as ItemTouchCallback
                            return
                        }
                    }
                    // Still animating: try again on the next frame
                    helper.r.post(this)
                }
            }
        }
    }
}
