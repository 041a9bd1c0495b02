/*
 * Works through queued work items on a background thread, running one station-data update for each
 * item and then the item itself. Items come from the owner's job engine when it has one, and
 * otherwise from the owner's shared workQueue. The status preference is set to IN_PROGRESS before
 * each update and back to NOT_STARTED after it. A failed update is logged and does not stop the
 * loop. The loop ends when no item is left, and both normal completion and cancellation report
 * back through owner.onProcessorFinished.
 */
package app.sync

import android.os.AsyncTask
import app.db3.DaoCallable
import app.db2.StationRepository2
import app.errors.ErrorReporter
import app.functions.RepositoryFunction
import app.logging.ErrorLogger
import app.repository.StationRepository
import app.room.RoomQueries
import app.rx.completable.SingleToCompletable
import app.rx.functions.FunctionAdapter
import app.rx.observers.BlockingCompletableObserver
import app.rx.util.RxErrors
import ru.jalvebex.core.sync.SyncService
import sync.di.SettingsStore
import sync.di.SyncSettings
import sync.di.SyncStatus

/**
 * The owner must also be a SyncService, because each item's work casts it to one.
 */
class SyncTask(val owner: DatabaseHolder) : AsyncTask<Void?, Void?, Void?>() {

	override fun doInBackground(vararg voids: Void?): Void? {
		var item: StationArgs?
		while (true) {
			// A SecurityException from dequeueing is treated like an empty queue, so it ends the
			// loop instead of failing the task.
			item = try {
				val engine = owner.jobEngine
				if (engine != null) {
					engine.dequeueWork()
				} else {
					// The size check and the removal happen under the list's lock, so together
					// they form one step for any other code that locks the same list.
					synchronized(owner.workQueue) {
						if (owner.workQueue.size > 0) owner.workQueue.removeAt(0) as StationArgs else null
					}
				}
			} catch (e: SecurityException) {
				null
			}
			item?.let {
				val service = owner as SyncService
				val intent = it.getIntent()
				// The force extra defaults to false. When true, the repository does a full
				// refresh. Otherwise the path first counts the rows in the stations table.
				val force = intent.getBooleanExtra("force", false)
				val settingsStore = service.settingsStore.value as SettingsStore

				val statusPref = settingsStore.statusPref
				// The status is reset at the end of the block whatever the outcome, because every
				// failure is caught before that point.
				statusPref.set(SyncStatus.IN_PROGRESS)

				val settings = service.stationRepository.value as SyncSettings
				var error: Throwable? = null
				try {
					val repository = settings as StationRepository
					val updateOrInitialize = if (force) {
						repository.refresh()
					} else {
						// The station count runs as a single and is passed to a RepositoryFunction
						// through SingleToCompletable. What to do with the count is decided in
						// that function.
						val source = repository.stationDao as StationRepository2
						val stationDao = source.dao
						val countQuery = RoomQueries.acquire(0, "SELECT COUNT(*) FROM stations")
						val stationCount = RoomQueries.createSingle(DaoCallable(stationDao, countQuery, 0))
						SingleToCompletable(5, stationCount, FunctionAdapter(RepositoryFunction(repository, 5), 4))
					}
					// Block this worker thread until the update completes
					val observer = BlockingCompletableObserver()
					updateOrInitialize.subscribe(observer)
					// A nonzero count means the update did not finish during subscribe, so this
					// worker thread waits. A zero count means it already finished and no wait is
					// needed.
					if (observer.count != 0L) {
						try {
							observer.await()
						} catch (e: InterruptedException) {
							observer.disposed = true
							observer.upstream?.dispose()
							throw RxErrors.wrapOrThrow(e)
						}
					}
					// The observer stores the failure instead of throwing it, so it is read here
					// and rethrown to reach the shared catch.
					val failure = observer.error
					if (failure != null) {
						throw RxErrors.wrapOrThrow(failure)
					}
				} catch (e: Throwable) {
					error = e
				}
				val errorReporter = service.errorReporter.value as ErrorReporter
				if (error != null) {
					(errorReporter as ErrorLogger).log(error)
				}

				(service.settingsStore.value as SettingsStore).statusPref.set(SyncStatus.NOT_STARTED)
				// The item is run after the status reset, whether or not its update succeeded.
				it.run()
			} ?: break
		}
		return null
	}

	/**
	 * Runs after the loop has drained the queue.
	 */
	override fun onPostExecute(aVoid: Void?) {
		owner.onProcessorFinished()
	}

	override fun onCancelled(aVoid: Void?) {
		owner.onProcessorFinished()
	}
}
