package app.station

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.functions.Action
import io.reactivex.rxjava3.schedulers.Schedulers
import app.db2.StationUpdateTask
import app.db2.StationRepository
import java.util.Collections

/**
 * Station key handler
 */
class StationKeyHandler(
    val source: StationRepository,
    val store: StationStore,
    val callback: Action
) : KeyHandler {
    override fun loadKey(key: String) {
        // This extra step only runs for custom keys ('+', the form the cloud store keeps, or '*');
        // the database load below runs for every key.
        if (key.startsWith('+') || key.startsWith('*')) {
            // The account's cloud copy goes too; its failure is ignored.
            val completable = store.delete(key)
            val scheduled = completable.subscribeOn(Schedulers.io())
            scheduled.onErrorComplete().subscribe()
        }
        val database = source.database
        val call = StationUpdateTask(database, key, 0)
        Completable.fromCallable(call).subscribeOn(Schedulers.io()).subscribe(callback)
    }

    override fun toggleFavorite(key: String) {
        source.toggleFavorite(key).subscribeOn(Schedulers.io()).onErrorComplete().subscribe()
    }
}
