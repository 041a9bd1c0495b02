/*
 * Returns the key of a Station receiver; any other value, null included, fails the cast.
 */
package app.widget

import app.db2.Station

object StationKeyGetter {

    fun get(receiver: Any?): Any? {
        return (receiver as Station).key
    }
}
