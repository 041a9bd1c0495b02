/*
 * Supplier bound to a PlaybackService whose kind selects what it resolves: kinds 0 to 5 each fetch
 * one dependency type from the service's injection scope, and any other kind returns a scope
 * object for the service. The returned value is untyped, so callers must cast it to the type their
 * kind yields.
 */
package app.jalvebex.media

import com.bumptech.glide.e_2
import config.ConfigProvider
import errors.ErrorHandler
import guard.ThreadGuard
import inject.Injector
import app.playback.PlaybackCallback
import qualifiers.ScopeQualifier
import ru.jalvebex.core.service.PlaybackService
import app.secureprefs.SecurePreferences
import app.db2.StationRepository2
import player.state.StationStoreHolder

class ServiceLookup(val service: PlaybackService, val kind: Int) : Function0<Any?> {
    override fun invoke(): Any? {
        return with(service) {
            when (kind) {
                // Each of these six kinds resolves exactly one class from the service's scope,
                // passing null for both leading arguments.
                0 -> Injector.scopeOf(this).get(null, null, SecurePreferences::class)
                1 -> Injector.scopeOf(this).get(null, null, StationStoreHolder::class)
                2 -> Injector.scopeOf(this).get(null, null, StationRepository2::class)
                3 -> Injector.scopeOf(this).get(null, null, ConfigProvider::class)
                4 -> Injector.scopeOf(this).get(null, null, ErrorHandler::class)
                5 -> Injector.scopeOf(this).get(null, null, PlaybackCallback::class)
                else -> {
                    // The lookup and createScope use the same id computed from the service, and
                    // creation passes a qualifier built from the service's class plus the service
                    // itself as the scope's source object.
                    val koin = e_2.j(this)
                    val scopeId = ThreadGuard.scopeId(this)
                    // reuse the scope already registered for this service
                    koin.scopeTable.scopes[scopeId]
                        ?: koin.createScope(ThreadGuard.scopeId(this), ScopeQualifier(this::class), this)
                }
            }
        }
    }
}
