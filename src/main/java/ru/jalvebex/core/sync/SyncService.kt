package ru.jalvebex.core.sync

import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService
import errors.ErrorHandler
import io.reactivex.rxjava3.core.Completable
import station.StationRepository
import sync.di.SettingsStore
import sync.di.SyncDependencyProvider
import sync.di.SyncStatus

/**
 * Syncs the station list from the server into the database, one queued request at a time (first
 * start, resume, network back).
 */
class SyncService : JobIntentService() {

    val settingsStore = lazy(SyncDependencyProvider(this, 0))
    val errorReporter = lazy(SyncDependencyProvider(this, 1))
    val stationRepository = lazy(SyncDependencyProvider(this, 2))

    /**
     * Runs one sync on the calling thread and returns when it is over; a failure is logged, not
     * thrown. Public so that it can also be run outside the job queue.
     */
    public override fun onHandleWork(intent: Intent) {
        val force = intent.getBooleanExtra("force", false)
        val settingsStore = settingsStore.value as SettingsStore

        val statusPref = settingsStore.statusPref
        // The status stays IN_PROGRESS for the whole update and is reset to NOT_STARTED
        // afterwards, even on failure, because every error is caught below.
        statusPref.set(SyncStatus.IN_PROGRESS)

        var error: Throwable? = null
        try {
            val repository = stationRepository.value as StationRepository
            // Force always refreshes. Otherwise the update runs after a row count of the
            // stations table, and only when it is empty.
            val updateOrInitialize = if (force) {
                repository.refreshStations()
            } else {
                repository.stationDao.countStations()
                    .flatMapCompletable { count -> if (count == 0) repository.refreshStations() else Completable.complete() }
            }
            // Block this worker thread until the update completes
            updateOrInitialize.blockingAwait()
        } catch (e: Throwable) {
            error = e
        }
        val errorReporter = errorReporter.value as ErrorHandler
        if (error != null) {
            errorReporter.log(error)
        }

        settingsStore.statusPref.set(SyncStatus.NOT_STARTED)
    }

    companion object {
        const val JOB_ID = 1001

        /**
         * Queues a sync; [force] refreshes even when the database already holds stations.
         */
        @JvmStatic
        fun start(context: Context, force: Boolean) {
            enqueueWork(context, SyncService::class.java, JOB_ID, Intent().putExtra("force", force))
        }
    }
}
