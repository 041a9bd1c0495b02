/*
 * Maps a Station argument to its key; any other argument throws ClassCastException.
 */
package app.jalvebex.media

import app.db2.Station

object KeyGetter : Function1<Any?, Any?> {
    override fun invoke(s: Any?): Any? {
        return (s as Station).key
    }
}
