package app.station

import androidx.room.RoomSQLiteQuery
import app.db2.Station
import app.db2.StationQueryTask
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QuerySnapshot
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.Executor
import ru.jalvebex.core.db.StationDao

/**
 * The signed-in account's custom ("+") stations in the cloud store: one document per station
 * key under users/<uid>/stations. Without a signed-in user every call fails with
 * IllegalStateException.
 */
class StationStore(
    private val firestore: FirebaseFirestore = FirebaseFirestore.getInstance(),
    private val auth: FirebaseAuth = FirebaseAuth.getInstance()
) {
    /** The signed-in user's station collection, or null when nobody is signed in. */
    fun stationCollection(): CollectionReference? {
        val user = auth.currentUser ?: return null
        return firestore.collection("users").document(user.uid).collection("stations")
    }

    /** Writes [stations] in one batch; a station already there is overwritten. */
    fun addAll(stations: List<CacheKey>): Completable = Completable.defer {
        val collection = stationCollection() ?: throw IllegalStateException("Not signed in")
        toSingle(firestore.runBatch { batch ->
            stations.forEach { batch.set(collection.document(it.key), CloudStationMapper.toDocument(it)) }
        }).ignoreElement()
    }

    /** All the user's stations in the cloud store. */
    fun fetchAll(): Single<List<CacheKey>> = Single.defer {
        val collection = stationCollection() ?: throw IllegalStateException("Not signed in")
        toSingle(collection.get()).map { CloudStationMapper(it as QuerySnapshot) }
    }

    fun delete(key: String): Completable = Completable.defer {
        val collection = stationCollection() ?: throw IllegalStateException("Not signed in")
        toSingle(collection.document(key).delete()).ignoreElement()
    }

    /**
     * The account half of the station sync: the phone's "+" stations go up to the cloud store,
     * then the account's stations there replace the phone's custom ones. Completes without a
     * change when nobody is signed in or the store fails.
     */
    fun sync(stationDao: StationDao): Completable {
        val plusStationsQuery = RoomSQLiteQuery.acquire("SELECT * FROM stations WHERE `key` LIKE '+%'", 0)
        @Suppress("UNCHECKED_CAST")
        val plusStations = Single.fromCallable(StationQueryTask(stationDao.database, plusStationsQuery, 4))
            .map { it as List<Station> }
            .subscribeOn(Schedulers.io())
        return plusStations
            .flatMapCompletable { addAll(CloudStationMapper.toCloudStationList(it)) }
            .andThen(fetchAll())
            .observeOn(Schedulers.io())
            .flatMapCompletable { stationDao.replaceCustomList(CloudStationMapper.toLocalStationList(it)) }
            .onErrorComplete()
    }

    // The listeners run on the thread that completes the task, not posted to the main thread.
    private fun <T> toSingle(task: Task<T>): Single<Any> = Single.create { emitter ->
        task.addOnSuccessListener(direct) { emitter.onSuccess(it ?: Unit) }
            .addOnFailureListener(direct) { emitter.onError(it) }
    }

    private val direct = Executor { it.run() }
}
