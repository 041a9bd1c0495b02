/*
 * Reads key from an argument cast to Station; a null or non-Station argument throws.
 */
package app.station.edit

import app.db2.Station

object StationFieldGetter {
    fun get(station: Any?): Any? = (station as Station).key
}
