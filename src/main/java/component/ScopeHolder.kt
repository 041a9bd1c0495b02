package component

import scoping.ComponentScope

/** A screen that holds its own Koin scope (created on first use, closed with the screen). */
interface ScopeHolder {
    fun getScope(): ComponentScope
}
