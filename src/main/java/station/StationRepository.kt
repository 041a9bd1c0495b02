package station

import androidx.room.RoomSQLiteQuery
import app.db2.Station
import app.db2.StationQueryTask
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.functions.BiFunction
import io.reactivex.rxjava3.schedulers.Schedulers
import jalvebex.ui.AppEnvironment
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import ru.jalvebex.core.db.StationDao
import java.util.NoSuchElementException

/**
 * The station list sync: the server's list merged into the stored one.
 */
class StationRepository(
    val environment: AppEnvironment,
    val apiClient: OkHttpClient,
    val stationDao: StationDao,
    val localStationDataStore: app.station.StationStore = app.station.StationStore()
) {

    /**
     * A null url throws before any request is built. The call runs on the io scheduler.
     */
    fun fetchStationList(url: HttpUrl?): Single<JSONObject> {
        val builder = Request.Builder()
        if (url == null) throw NullPointerException("url == null")
        builder.url(url)
        val request = builder.build()
        val call = apiClient.newCall(request)
        val source = Single.fromCallable { call.execute() }
        // A body that is not a JSON object fails the result.
        return source.map { response -> response.use { JSONObject(it.body!!.string()) } }.subscribeOn(Schedulers.io())
    }

    /**
     * Replaces the listed stations with the remote list merged into the stored one. Stations with
     * a '+' or '*' key are not touched. Nothing is written when the fetch or the merge fails.
     */
    fun refreshStations(): Completable {
        val stationDao = this.stationDao
        val database = stationDao.database
        val io = Schedulers.io()
        val computation = Schedulers.computation()

        // Excludes keys starting with '+' or '*', in position order, so those stations never reach
        // the combine step.
        val listedStationsQuery = RoomSQLiteQuery.acquire("SELECT * FROM stations WHERE `key` NOT LIKE '+%' AND `key` NOT LIKE '*%' ORDER BY position", 0)
        val listedStations = Single.fromCallable(StationQueryTask(database, listedStationsQuery, 2)).subscribeOn(io).observeOn(computation)
        @Suppress("UNCHECKED_CAST")
        val storedStations = listedStations.map { stations -> (stations as List<Station>).associateBy { it.key } }

        // Station lists are fetched from each configured URL in turn
        val urls = environment.stationsUrl
        // An empty URL list throws here, synchronously, before any task is built.
        if (urls.isEmpty()) throw NoSuchElementException("List is empty.")
        // The first URL is fetched directly. Each further URL is tried when the ones before it
        // failed.
        var remoteStations: Single<JSONObject> = fetchStationList(urls[0])
        val size = urls.size
        var i = 1
        while (i < size) {
            val url = urls[i]
            val chained = remoteStations.onErrorResumeNext { fetchStationList(url) }
            i++
            remoteStations = chained
        }

        val combineFunction = CombineStationListFunction(this)
        // The order must stay stored first, remote second, to match the (map, json) parameters of
        // CombineStationListFunction.
        val combined = Single.zip(storedStations, remoteStations, BiFunction(combineFunction)).observeOn(io)
        // The account's custom stations sync beside it; that half completes quietly without a user.
        return Completable.mergeArrayDelayError(localStationDataStore.sync(stationDao), combined.flatMapCompletable { stations -> stationDao.replaceRemoteList(stations) })
    }
}
