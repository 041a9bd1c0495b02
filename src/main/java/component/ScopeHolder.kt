package component

import org.koin.core.scope.Scope

/** A screen that holds its own Koin scope (created on first use, closed with the screen). */
interface ScopeHolder {
    fun getScope(): Scope
}
