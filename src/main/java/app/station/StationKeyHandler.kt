package app.station

import config.CallbackAction
import events.StationCallback
import storage.DatabaseCall
import storage.DatabaseStationSource
import storage.StationSource
import java.util.Collections

/**
 * Station key handler
 */
class StationKeyHandler(
    val source: StationSource,
    store: StationStore,
    val callback: StationCallback
) : KeyHandler {
    override fun loadKey(key: String) {
        // This extra step only runs for keys where X5.d_2.E(key, '*') holds; the database load
        // below runs for every key.
        if (X5.d_2.E(key, '*')) {
            val collection = stationCollection()
            // Without a collection, the step fails with IllegalStateException rather than being
            // skipped.
            val completable = if (collection == null) {
                b5.a_2.a(IllegalStateException())
            } else {
                val document = collection.a(key)
                toCompletable(document.b.h.q(Collections.singletonList(w4.d_2(document.a, w4.l_2.c))).i(z4.l_2.a, z4.q_2.b))
            }
            val scheduled = completable.d(A5.f.c)
            k5.c(scheduled, 7).b(g5.a_2(2))
        }
        // Any source other than DatabaseStationSource throws ClassCastException here.
        val database = (source as DatabaseStationSource).database
        val call = DatabaseCall(database, key, 0)
        com.bumptech.glide.d_2.x(k5.c(call, 4).d(A5.f.c), CallbackAction(callback, 22))
    }
}
