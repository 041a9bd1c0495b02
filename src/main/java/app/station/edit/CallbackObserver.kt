/*
 * Wraps a stored one-argument function as a LiveData Observer and passes each emitted value to it;
 * equality and hashing depend only on that function.
 */
package app.station.edit

import androidx.lifecycle.Observer

class CallbackObserver(
    val function: Any,
    private val kind: Int,
) : Observer<Any?> {

    override fun onChanged(value: Any?) {
        when (kind) {
            0 -> (function as (Any?) -> Unit).invoke(value)
            else -> (function as (Any?) -> Unit).invoke(value)
        }
    }

    /**
     * Equality ignores kind and matches hashCode, so two wrappers around the same function compare
     * equal in maps and sets.
     */
    override fun equals(other: Any?): Boolean = other is Observer<*> && other is CallbackObserver && function == other.function

    override fun hashCode(): Int = function.hashCode()
}
