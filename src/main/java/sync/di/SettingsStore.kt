package sync.di

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject

/**
 * Holds the station sync's status for the screens that show it: SyncService sets it, [changes]
 * gives the current value and each change.
 */
class SettingsStore {

    @JvmField
    val statusPref = StatusPreference()

    val changes: Observable<SyncStatus>
        get() = statusPref.values.hide()

    class StatusPreference {
        val values: BehaviorSubject<SyncStatus> = BehaviorSubject.createDefault(SyncStatus.NOT_STARTED)

        fun set(status: SyncStatus) = values.onNext(status)
    }
}
