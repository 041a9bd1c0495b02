/*
 * Runs submitted Runnables one after another on a delegate executor. Each command is wrapped in a
 * DelayedTask, queued under lock, and handed on only when no task is active. The wrapper also gets
 * this executor, so the chain goes on only if scheduleNext is called when a task finishes.
 */
package app.executor

import tasks.DelayedTask
import scheduling.TaskExecutor

import java.util.ArrayDeque
import java.util.concurrent.Executor

// Mode 0 hands tasks to a TaskExecutor, mode 1 to any Executor; both run them one at a time.
class SerialExecutor private constructor(
    val mode: Int,
    val delegate: Executor
) : Executor {

    val tasks: ArrayDeque<Runnable> = ArrayDeque()
    var activeTask: Runnable? = null
    val lock: Any = Any()

    /**
     * A TaskExecutor argument selects mode 0, which keeps the cast in runNext valid.
     */
    constructor(executor: TaskExecutor) : this(0, executor)
    constructor(executor: Executor) : this(1, executor)

    private fun enqueue(command: Runnable) {
        synchronized(lock) {
            tasks.add(DelayedTask(5, this, command))
            if (activeTask == null) scheduleNext()
        }
    }

    private fun runNext() {
        synchronized(lock) {
            // On an empty queue, poll returns null, which clears activeTask so the next execute
            // restarts the chain.
            val next = tasks.poll()
            activeTask = next
            next?.let { (delegate as TaskExecutor).execute(it) }
        }
    }

    fun scheduleNext() {
        when (mode) {
            0 -> runNext()
            else -> synchronized(lock) {
                val next = tasks.poll()
                activeTask = next
                next?.let { delegate.execute(it) }
            }
        }
    }

    override fun execute(command: Runnable) {
        when (mode) {
            0 -> enqueue(command)
            else -> synchronized(lock) {
                tasks.offer(DelayedTask(15, command, this))
                if (activeTask == null) scheduleNext()
            }
        }
    }
}
