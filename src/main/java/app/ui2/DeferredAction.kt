/*
 * Runs one deferred action on `target`, chosen by `type`: each number from 0 to 16 casts `target`
 * to the class that action expects and calls into it, and any other number resets a
 * `SessionController`. A `target` whose class does not match its `type` fails with a
 * ClassCastException when run. Types 2 and 14 post this same instance again, so one object keeps
 * ticking or scrolling. Type 16 reads invalidated table ids through `readInvalidatedTableIds`,
 * holds a read lock and a transaction around that read, and then notifies the tracker's observers.
 */
package app.ui2

import android.database.Cursor
import android.database.sqlite.SQLiteException
import android.graphics.Rect
import android.os.Messenger
import android.util.Log
import androidx.appcompat.widget.Toolbar
import androidx.leanback.widget.VerticalGridView
import androidx.leanback.widget.picker.DatePicker
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import columns.ColumnRange
import com.google.android.material.bottomsheet.BottomSheetBehavior
import compat.ViewAnimationCompat
import dialogs.CountdownDialog
import events.ChangeReason
import fragments.ContentFragment
import fragments.FragmentHost
import fragments.ListContentFragment
import media.DisconnectTask
import persistence.ObserverWrapper
import persistence.TableChangeTracker
import recycler.ItemDragController
import recycler.ScrollbarFader
import scheduling.DisposingTask
import session.SessionController
import session.SessionPhase
import sheet.SettleTracker
import sources.SourceObserver
import sql.SimpleQuery
import updates.UpdateTask
import views.PressStateView

class DeferredAction(
    val target: Any,
    val type: Int
) : Runnable {

    /**
     * Collects the integer in column 0 of every log row marked invalidated = 1, then runs the
     * tracker's cleanup statement only when at least one id was found. Type 16 calls it inside a
     * write transaction, so the read and the cleanup commit or roll back together. `target` must
     * be a TableChangeTracker.
     */
    fun readInvalidatedTableIds(): Set<Int> {
        val tracker = target as TableChangeTracker
        val tableIds = buildSet {
            (tracker.database.query(SimpleQuery("SELECT * FROM room_table_modification_log WHERE invalidated = 1;")) as Cursor).use { cursor ->
                while (cursor.moveToNext()) {
                    add(cursor.getInt(0))
                }
            }
        }
        // An empty result skips the cleanup update, so a pass with nothing invalidated writes
        // nothing.
        if (tableIds.isNotEmpty()) {
            checkNotNull(tracker.cleanupStatement)
            val statement = tracker.cleanupStatement
            requireNotNull(statement)
            statement.executeUpdateDelete()
            return tableIds
        }
        return tableIds
    }

    override fun run() {
        when (type) {
            0 -> {
                // Type 0 sets the drawable active and then invalidates it so the change is
                // redrawn.
                val drawable = target as ToggleDrawable
                drawable.setActive(true)
                drawable.invalidateSelf()
            }
            1 -> {
                val tracker = target as SettleTracker
                // Clears the posted flag first, so the tracker can be posted again. If the drag
                // helper is missing or `continueSettling` returns false, `settleTo` is not called.
                tracker.posted = false
                val behavior = tracker.behavior as BottomSheetBehavior<*>
                val dragHelper = behavior.M
                // While `continueSettling` reports more work, `settleTo` continues with the same
                // target state. Otherwise the target state is passed to `behavior.J` only when
                // `behavior.L` equals 2.
                if (dragHelper != null && dragHelper.continueSettling()) {
                    tracker.settleTo(tracker.targetState)
                } else if (behavior.L == 2) {
                    behavior.J(tracker.targetState)
                }
            }
            2 -> {
                val countdown = target as CountdownDialog
                val dialog = countdown.shownDialog
                if (dialog != null) {
                    dialog.setTitle(countdown.titleText())
                }
                // Reposted every time it runs, even when no dialog is shown, so the title is
                // refreshed about once a second for as long as this runnable stays posted on that
                // handler.
                countdown.handler.postDelayed(this, 1000L)
            }
            3 -> {
                // Updates the column ranges and selections from the picker's calendars
                val columnIndexes = IntArray(3)
                val picker = target as DatePicker
                columnIndexes[0] = picker.u
                columnIndexes[1] = picker.t
                columnIndexes[2] = picker.v
                // Once a visited field of `picker.A` differs from the same field of `picker.y` (or
                // `picker.z`), the flag stays false, and each later slot takes its bound from
                // `picker.A`'s actual minimum or maximum instead.
                var atMin = true
                var atMax = true
                var index = 2
                while (index >= 0) {
                    val columnIndex = columnIndexes[index]
                    if (columnIndex >= 0) {
                        val field = DatePicker.C_3[index]
                        val columns = picker.c
                        // `columns` and the entry must be non-null here, because `column!!` below
                        // throws otherwise.
                        val column: ColumnRange? = if (columns == null) null else columns[columnIndex] as ColumnRange
                        val minChanged: Boolean
                        if (atMin) {
                            val min = picker.y.get(field)
                            if (min == column!!.min) {
                                minChanged = false
                            } else {
                                column.min = min
                                minChanged = true
                            }
                        } else {
                            val actualMinimum = picker.A.getActualMinimum(field)
                            if (actualMinimum == column!!.min) {
                                minChanged = false
                            } else {
                                column.min = actualMinimum
                                minChanged = true
                            }
                        }
                        val maxChanged: Boolean
                        if (atMax) {
                            val max = picker.z.get(field)
                            if (max == column.max) {
                                maxChanged = false
                            } else {
                                column.max = max
                                maxChanged = true
                            }
                        } else {
                            val actualMaximum = picker.A.getActualMaximum(field)
                            if (actualMaximum == column.max) {
                                maxChanged = false
                            } else {
                                column.max = actualMaximum
                                maxChanged = true
                            }
                        }
                        // The flags are updated after this column's bounds are set, so a mismatch
                        // affects only the slots visited after it.
                        val changed = minChanged or maxChanged
                        atMin = atMin and (picker.A.get(field) == picker.y.get(field))
                        atMax = atMax and (picker.A.get(field) == picker.z.get(field))
                        if (changed) {
                            // Only a column whose min or max actually changed is passed to
                            // `picker.a`.
                            picker.a(columnIndexes[index], column)
                        }
                        val current = columnIndexes[index]
                        val value = picker.A.get(field)
                        val currentColumn = picker.c[current] as ColumnRange
                        if (currentColumn.current != value) {
                            currentColumn.current = value
                            val gridView = picker.b[current] as VerticalGridView?
                            if (gridView != null) {
                                // The grid position is the value's offset from the column minimum.
                                // For example, a value of 15 with a minimum of 1 selects position
                                // 14.
                                gridView.setSelectedPosition(value - (picker.c[current] as ColumnRange).min)
                            }
                        }
                    }
                    index--
                }
            }
            4 -> {
                val pressStateView = target as PressStateView
                // Clears the pending state before asking the view to recompute its drawable state.
                pressStateView.pendingState = null
                pressStateView.drawableStateChanged()
            }
            5 -> {
                val toolbar = target as Toolbar
                toolbar.t()
            }
            6 -> {
                val task = target as DisposingTask
                val resource = task.resource
                try {
                    // `release` is in a finally block, so the resource is freed even when
                    // `execute` throws.
                    task.action.execute()
                } finally {
                    resource.release()
                }
            }
            7 -> {
                val task = target as DisconnectTask
                // The messenger's binder is the key removed from the service's connections. The
                // cast fails if `callbacks.messenger` is not a Messenger.
                task.service.connections.remove((task.callbacks.messenger as Messenger).binder)
            }
            8 -> {
                val observer = target as SourceObserver
                observer.upstream.cancel()
            }
            9 -> {
                val updateTask = target as UpdateTask
                updateTask.perform()
            }
            10 -> {
                val fragment = target as ContentFragment
                fragment.refresh()
            }
            11 -> {
                val fragment = target as ListContentFragment
                val viewGroup = fragment.contentContainer
                viewGroup.focusableViewAvailable(viewGroup)
            }
            12 -> {
                val host = target as FragmentHost
                host.executePending()
            }
            13 -> {
                val fader = target as ScrollbarFader
                val animator = fader.animator
                val state = fader.animationState
                // Only animation states 1 and 2 start the fade-out, and state 1 cancels the
                // running animator first. Any other state returns without change.
                if (state != 1) {
                    if (state != 2) {
                        return
                    }
                } else {
                    animator.cancel()
                }
                // Animates from the current animated value down to 0 over 500 ms, with the state
                // set to 3 while it runs.
                fader.animationState = 3
                animator.setFloatValues(animator.animatedValue as Float, 0.0f)
                animator.setDuration(500L)
                animator.start()
            }
            14 -> {
                // Scrolls the list while the dragged item is held beyond its visible edges
                val helper = target as ItemDragController
                // Does nothing once no item is selected, and it does not post again, which ends
                // the scroll loop.
                if (helper.selected != null) {
                    val currentTimeMillis = System.currentTimeMillis()
                    val startTime = helper.dragScrollStartTime
                    // `Long.MIN_VALUE` marks that no drag scroll is running, so the first pass
                    // reports 0 ms elapsed.
                    val elapsed = if (startTime == Long.MIN_VALUE) 0L else currentTimeMillis - startTime
                    val layoutManager = helper.recyclerView.layoutManager!!
                    // The rect is created once and then reused to receive the selected view's
                    // decoration insets.
                    if (helper.tmpRect == null) {
                        helper.tmpRect = Rect()
                    }
                    layoutManager.calculateItemInsets(helper.selected.itemView, helper.tmpRect)

                    var dx: Int
                    if (layoutManager.canScrollHorizontally()) {
                        val currentX = (helper.selectedStartX + helper.dragDeltaX).toInt()
                        dx = currentX - helper.tmpRect.left - helper.recyclerView.paddingLeft
                        val deltaX = helper.dragDeltaX
                        // A negative dx is kept only while dragging left past the padded left
                        // edge. For example, x 10 with inset 0 and padding 20 gives -10. Otherwise
                        // dx is measured past the right edge, or set to 0 when there is no
                        // horizontal movement.
                        if (!(deltaX < 0.0f) || dx >= 0) {
                            if (!(deltaX > 0.0f)) {
                                dx = 0
                            } else {
                                // Overflow past the padded right edge. For example, width 100, x
                                // 950, right inset 0, list width 1000 and padding 20 give 100 +
                                // 950 - 980 = 70. A value of 0 or less means no scroll.
                                dx = helper.selected.itemView.width + currentX + helper.tmpRect.right -
                                        (helper.recyclerView.width - helper.recyclerView.paddingRight)
                                if (dx <= 0) {
                                    dx = 0
                                }
                            }
                        }
                    } else {
                        dx = 0
                    }

                    var dy = 0
                    if (layoutManager.canScrollVertically()) {
                        val currentY = (helper.selectedStartY + helper.dragDeltaY).toInt()
                        val top = currentY - helper.tmpRect.top - helper.recyclerView.paddingTop
                        val deltaY = helper.dragDeltaY
                        // Works the same way as the horizontal case. Dragging up past the padded
                        // top gives a negative dy, and dragging down past the padded bottom gives
                        // a positive dy.
                        if (deltaY < 0.0f && top < 0) {
                            dy = top
                        } else if (deltaY > 0.0f) {
                            val bottom = helper.selected.itemView.height + currentY + helper.tmpRect.bottom -
                                    (helper.recyclerView.height - helper.recyclerView.paddingBottom)
                            if (bottom > 0) {
                                dy = bottom
                            }
                        }
                    }

                    // The raw overflow and the elapsed time go through the callback's
                    // `interpolateScroll`, whose result replaces the scroll amount.
                    if (dx != 0) {
                        val callback = helper.callback
                        val recyclerView = helper.recyclerView
                        val width = helper.selected.itemView.width
                        helper.recyclerView.width
                        dx = callback.interpolateScroll(recyclerView, width, dx, elapsed)
                    }
                    if (dy != 0) {
                        val callback = helper.callback
                        val recyclerView = helper.recyclerView
                        val height = helper.selected.itemView.height
                        helper.recyclerView.height
                        dy = callback.interpolateScroll(recyclerView, height, dy, elapsed)
                    }
                    if (dx == 0 && dy == 0) {
                        // With nothing to scroll, the start time is reset and nothing is reposted,
                        // so the next drag-scroll starts timing from zero.
                        helper.dragScrollStartTime = Long.MIN_VALUE
                    } else {
                        // The start time is set only on the first scrolling pass, so `elapsed`
                        // grows for as long as scrolling continues.
                        if (helper.dragScrollStartTime == Long.MIN_VALUE) {
                            helper.dragScrollStartTime = currentTimeMillis
                        }
                        helper.recyclerView.scrollBy(dx, dy)
                        val selected = helper.selected
                        if (selected != null) {
                            helper.moveIfNecessary(selected)
                        }
                        // Removes any queued `scrollRunnable` and reposts this instance on the
                        // next animation frame, so scrolling repeats each frame until both dx and
                        // dy are 0.
                        helper.recyclerView.removeCallbacks(helper.scrollRunnable)
                        val recyclerView = helper.recyclerView
                        ViewAnimationCompat.postOnAnimation(recyclerView, this)
                    }
                }
            }
            15 -> {
                val layoutManager = target as StaggeredGridLayoutManager
                layoutManager.P0()
            }
            16 -> {
                // Reads the invalidated tables in a transaction and notifies the observers
                val readLock = (target as TableChangeTracker).database.closeLock.readLock()
                readLock.lock()
                val set: Set<Int> = try {
                    val tracker = target as TableChangeTracker
                    // All three must hold: the tracker initializes, `pendingRefresh` flips
                    // atomically from true to false (so of several concurrent runs only one
                    // consumes a pending refresh), and no transaction is already open. If any
                    // fails, the method returns with nothing notified.
                    if (tracker.ensureInitialized() && tracker.pendingRefresh.compareAndSet(true, false)
                        && !tracker.database.openHelper().writableDatabase().inTransaction()) {
                        val writableDatabase = tracker.database.openHelper().writableDatabase()
                        writableDatabase.beginTransaction()
                        try {
                            val tableIds = readInvalidatedTableIds()
                            writableDatabase.setTransactionSuccessful()
                            tableIds
                        } finally {
                            writableDatabase.endTransaction()
                        }
                    } else {
                        return
                    }
                } catch (e: IllegalStateException) {
                    Log.e("ROOM", "Cannot run invalidation tracker. Is the db closed?", e)
                    emptySet()
                } catch (e2: SQLiteException) {
                    Log.e("ROOM", "Cannot run invalidation tracker. Is the db closed?", e2)
                    emptySet()
                } finally {
                    readLock.unlock()
                }
                if (set.isNotEmpty()) {
                    val tracker = target as TableChangeTracker
                    // Iterates under the observers' own lock. Each map entry's value is an
                    // ObserverWrapper, and every one receives the same set of ids.
                    synchronized(tracker.observers) {
                        val iterator = tracker.observers.iterator()
                        while (iterator.hasNext()) {
                            ((iterator.next() as Map.Entry<*, *>).value as ObserverWrapper).notifyTableIds(set)
                        }
                    }
                }
            }
            else -> {
                val controller = target as SessionController
                // Any type other than 0–16 lands here, and the session moves back to `Initial`
                // only when `needsReset` returns true.
                if (controller.needsReset()) {
                    controller.moveTo(SessionPhase.Initial, ChangeReason.DEFAULT)
                }
            }
        }
    }
}
