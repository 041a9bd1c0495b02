package sync.di

import errors.ErrorHandler
import kotlin.jvm.internal.Lambda
import org.koin.android.ext.android.getKoin
import ru.jalvebex.core.sync.SyncService
import station.StationRepository

/**
 * Resolves one of the sync service's dependencies from Koin; [kind] selects which one.
 */
class SyncDependencyProvider(
    @JvmField val syncService: SyncService,
    @JvmField val kind: Int
) : Lambda<Any>(0), () -> Any {
    /**
     * Any kind other than 0 or 1, including negatives, resolves the sync's StationRepository.
     */
    override fun invoke(): Any = when (kind) {
        // The lookup runs on every call, not when the provider is built.
        0 -> syncService.getKoin().get<SettingsStore>()
        1 -> syncService.getKoin().get<ErrorHandler>()
        else -> syncService.getKoin().get<StationRepository>()
    }
}
