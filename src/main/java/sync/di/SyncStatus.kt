package sync.di

/** The state of the station sync. */
enum class SyncStatus {
    NOT_STARTED,
    IN_PROGRESS
}
