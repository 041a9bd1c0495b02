/*
 * Hands out one cached object, built lazily from getSql(), to one caller at a time, and builds a
 * fresh one for any caller that arrives while it is held. acquire and release are meant to be
 * paired, and release frees the cached slot only when given that same instance. The fields are set
 * only by the database constructor, so acquire, createStatement and release need that constructor
 * to have run. The abstract collection-style members serve toArray, which fills an array from
 * size() and getValue2.
 */
package app.db3

import A0.k_2
import ru.jalvebex.core.db.StationDatabase
import java.util.concurrent.atomic.AtomicBoolean

abstract class SharedStatement() {

    // Untyped on purpose: subclasses without a database use these fields for their own caches.
    @JvmField
    var database: Any? = null
    @JvmField
    var inUse: Any? = null
    @JvmField
    var statement: Any? = null

    /**
     * Fills the three untyped fields with the database, a cleared in-use flag and a lazy cached
     * instance; the no-argument constructor leaves them null, so the casts in acquire and release
     * would fail.
     */
    constructor(database: StationDatabase) : this() {
        this.database = database
        inUse = AtomicBoolean(false)
        statement = lazy { createStatement() }
    }

    fun acquire(): k_2 {
        (database as StationDatabase).a()
        // compareAndSet lets exactly one caller take the cached instance until release; a
        // concurrent caller gets a separate object from createStatement.
        return if ((inUse as AtomicBoolean).compareAndSet(false, true)) {
            (statement as Lazy<*>).value as k_2
        } else {
            createStatement()
        }
    }

    fun createStatement(): k_2 {
        val sql = getSql()
        val database = this.database as StationDatabase
        database.a()
        database.b()
        return database.g().E().A(sql)
    }

    fun release(stmt: k_2) {
        // Identity check: a separately created object leaves the flag set. Reading value here
        // builds the lazy instance if it was never acquired.
        if (stmt === (statement as Lazy<*>).value) {
            (inUse as AtomicBoolean).set(false)
        }
    }

    abstract fun reset()

    abstract fun getSql(): String

    abstract fun size(): Int
    abstract fun setValue(offset: Int, value: Any?): Any?
    abstract fun getValue2(offset: Int, numberOfArgs: Int): Any?
    abstract fun getValues(): Map<Any, Any>
    abstract fun indexOf(value: Any?): Int
    abstract fun lastIndexOf(value: Any?): Int
    abstract fun put(key: Any?, value: Any?)
    abstract fun removeAt(offset: Int)

    /**
     * Follows the Collection.toArray(T[]) contract; for example, with size 3 and an array of
     * length 5, indices 0 to 2 are filled, index 3 becomes null and index 4 is left as it was.
     */
    fun toArray(numberOfArgs: Int, array: Array<Any?>): Array<Any?> {
        var arr = array
        val size = size()
        if (arr.size < size) {
            @Suppress("UNCHECKED_CAST")
            arr = java.lang.reflect.Array.newInstance(
                arr.javaClass.getComponentType()!!, size
            ) as Array<Any?>
        }
        for (i in 0..<size) {
            arr[i] = getValue2(i, numberOfArgs)
        }
        if (arr.size > size) {
            arr[size] = null
        }
        return arr
    }

    companion object {
        @JvmStatic
        fun setEquals(a: Set<*>, other: Any?): Boolean {
            if (a === other) return true

            if (other is Set<*>) {
                try {
                    // Equal when the sizes match and one contains all of the other; a
                    // NullPointerException or ClassCastException from containsAll counts as not
                    // equal.
                    return a.size == other.size && a.containsAll(other)
                } catch (ignored: NullPointerException) {
                    return false
                } catch (ignored: ClassCastException) {
                    return false
                }
            }
            return false
        }
    }
}
