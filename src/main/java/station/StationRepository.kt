package station

import adapters.PairCombiner
import calls.CallTask
import checks.Preconditions
import combine.MergedResult
import completion.CompletionStep
import completion.CompletionTask
import jalvebex.ui.AppEnvironment
import data.StationSource
import db.QueryCallable
import app.db2.StationDao
import db.StationDaoImpl
import environment.ChainFunction
import environment.DefaultAppEnvironment
import environment.FetchFunction
import errors.ErrorSupplier
import http.HttpClient
import http.WebUrl
import persistence.QuerySupport
import reactive.AsyncResult
import reactive.CompletionSource
import request.RequestBuilder
import results.MappedValue
import results.ScheduledResult
import schedulers.SchedulerPool
import settings.EnvironmentHolder
import settings.ResultMapper
import sources.SourceResult
import store.AccountCallable
import store.AccountProvider
import store.FunctionAdapter
import app.station.StationStore
import java.util.NoSuchElementException
import java.util.concurrent.TimeUnit

class StationRepository(
    val environment: AppEnvironment,
    val apiClient: HttpClient,
    val stationDao: StationDao,
    val localStationDataStore: StationStore,
    val config: EnvironmentHolder
) : StationSource {

    /**
     * A null url throws before any request is built. The call runs on the io scheduler.
     */
    fun fetchStationList(url: WebUrl?): ScheduledResult {
        val builder = RequestBuilder(11)
        if (url == null) throw NullPointerException("url == null")
        builder.url = url
        val request = builder.build()
        val call = CallTask(4, apiClient, request)
        val source = SourceResult(call, 1)
        val mapper = ResultMapper(3)
        return MappedValue(source, mapper, 0).runOn(SchedulerPool.io)
    }

    /**
     * Builds two independent tasks: syncing account stations, and replacing the listed stations
     * with the merged remote lists.
     */
    fun refreshStations(): CompletionTask {
        val stationDao = this.stationDao
        val database = (stationDao as StationDaoImpl).database
        // Selects only stations whose key starts with '+'.
        val plusStationsQuery = QuerySupport.acquire(0, "SELECT * FROM stations WHERE `key` LIKE '+%'")
        val plusStationsSource = QuerySupport.deferred(QueryCallable(database, plusStationsQuery, 4))
        val io = SchedulerPool.io
        val plusStations = plusStationsSource.runOn(io)
        val plusStationsStep = FunctionAdapter(ChainFunction(this, 23), 7)
        val mappedPlusStations = MappedValue(plusStations, plusStationsStep, 0)
        val storeStep = FunctionAdapter(ChainFunction(localStationDataStore, 24), 8)
        val storePlusStations = CompletionStep(5, mappedPlusStations, storeStep)
        val unit = TimeUnit.SECONDS
        val computation = SchedulerPool.computation
        Preconditions.requireNonNull(unit, "unit is null")
        Preconditions.requireNonNull(computation, "scheduler is null")
        val scheduledStore = CompletionStep(storePlusStations, computation)

        // Without an account the account branch fails with an IllegalStateException
        val account = AccountProvider.current()
        val accountSource: AsyncResult
        if (account == null) {
            val error = IllegalStateException()
            val errorSupplier = ErrorSupplier(error, 3)
            accountSource = SourceResult(errorSupplier, 3)
        } else {
            val accountCall = AccountCallable(account, 0)
            val accountResult = SourceResult(accountCall, 2)
            val accountMapper = ResultMapper(14)
            accountSource = MappedValue(accountResult, accountMapper, 0)
        }
        val merged = MergedResult(1, accountSource, scheduledStore)
        val accountStep = FunctionAdapter(ChainFunction(this, 25), 9)
        val accountStations = MappedValue(merged, accountStep, 0).deliverOn(io)
        val saveStep = FunctionAdapter(ChainFunction(stationDao, 26), 10)
        val saveAccountStations = CompletionStep(5, accountStations, saveStep)
        val accountSync = CompletionTask(saveAccountStations, 7)

        // Excludes keys starting with '+' or '*', in position order, so those stations never reach
        // the combine step.
        val listedStationsQuery = QuerySupport.acquire(0, "SELECT * FROM stations WHERE `key` NOT LIKE '+%' AND `key` NOT LIKE '*%' ORDER BY position")
        val listedStations = QuerySupport.deferred(QueryCallable(database, listedStationsQuery, 2)).runOn(io).deliverOn(computation)
        val listedMapper = ResultMapper(17, false)
        val storedStations = MappedValue(listedStations, listedMapper, 0)

        // Station lists are fetched from each configured URL in turn
        val urls = (environment as DefaultAppEnvironment).stationListUrls.value
        // An empty URL list throws here, synchronously, before any task is built.
        if (urls.isEmpty()) throw NoSuchElementException("List is empty.")
        // The first URL is fetched directly. Each further URL is chained onto the previous result,
        // so three URLs give one fetch plus two chained steps.
        var remoteStations: AsyncResult = fetchStationList(urls[0])
        val size = urls.size
        var i = 1
        while (i < size) {
            val url = urls[i]
            val fetchNext = FetchFunction(2, this, url)
            val fetchStep = FunctionAdapter(fetchNext, 11)
            val chained = MappedValue(remoteStations, fetchStep, 1)
            i++
            remoteStations = chained
        }

        val combineFunction = CombineStationListFunction(this)
        val combineStep = FunctionAdapter(combineFunction, 5)
        val combiner = PairCombiner(combineStep)
        // The order must stay stored first, remote second, to match the (map, json) parameters of
        // CombineStationListFunction.
        val sources = arrayOf<AsyncResult>(storedStations, remoteStations)
        val combined = MergedResult(3, sources, combiner).deliverOn(SchedulerPool.io)
        val replaceStep = FunctionAdapter(ChainFunction(stationDao, 27), 6)
        val replaceStations = CompletionStep(5, combined, replaceStep)
        val tasks = arrayOf<CompletionSource>(accountSync, CompletionTask(replaceStations, 7))
        return CompletionTask(tasks, 6)
    }
}
