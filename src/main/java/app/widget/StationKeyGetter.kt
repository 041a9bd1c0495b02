package app.widget

import kotlin.jvm.internal.k_2
import app.db2.Station

/**
 * Reads key from a Station; any other receiver throws ClassCastException.
 */
object StationKeyGetter : k_2(0) {

    override fun get(receiver: Any?): Any? {
        return (receiver as Station).key
    }
}
