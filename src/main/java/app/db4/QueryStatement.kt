/*
 * Holds either a SQL string with bind arguments or a Handler with a QueryOwner, reusing the same
 * two untyped fields for both. bindTo binds each argument by its 1-based position onto a
 * SqlProgram, while dispatch posts a DispatchTask to the stored handler.
 */
package app.db4

import android.os.Handler
import completion.Completion
import dispatch.DispatchTask
import dispatch.QueryOwner

class QueryStatement : SqlStatement {
    /**
     * Holds the SQL string, or in the second form the Handler or null; getQuery and dispatch cast
     * it back to the type they need.
     */
    @JvmField
    val query: Any?
    @JvmField
    val bindArgs: Any?

    constructor(query: String, bindArgs: Array<Any?>? = null) {
        this.query = query
        this.bindArgs = bindArgs
    }

    /**
     * A non-null executor with a null handler throws NullPointerException at the !! assertion.
     */
    constructor(handler: Handler?, executor: QueryOwner?) {
        // the handler is only required when there is someone to notify
        this.query = if (executor != null) handler!! else null
        this.bindArgs = executor
    }

    fun dispatch(completion: Completion) {
        // wait for any update in progress on the completion
        synchronized(completion) {}
        (query as Handler?)?.post(DispatchTask(this, completion, 1))
    }

    override fun getQuery(): String = query as String

    override fun bindTo(program: SqlProgram) {
        @Suppress("UNCHECKED_CAST")
        val args = bindArgs as Array<Any?>? ?: return
        for ((index, arg) in args.withIndex()) {
            // Positions are 1-based, so the argument at index 0 binds to position 1, and Boolean
            // true or false binds as 1 or 0.
            val position = index + 1
            when (arg) {
                null -> program.bindNull(position)
                is String -> program.bindString(position, arg)
                is Long -> program.bindLong(position, arg)
                is Int -> program.bindLong(position, arg.toLong())
                is Short -> program.bindLong(position, arg.toLong())
                is Byte -> program.bindLong(position, arg.toLong())
                is Double -> program.bindDouble(position, arg)
                is Float -> program.bindDouble(position, arg.toDouble())
                is Boolean -> program.bindLong(position, if (arg) 1L else 0L)
                is ByteArray -> program.bindBlob(position, arg)
                else -> throw IllegalArgumentException("Cannot bind $arg at index $position Supported types: Null, ByteArray, Float, Double, Long, Int, Short, Byte, String")
            }
        }
    }
}
