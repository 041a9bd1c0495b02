package app.koin

import org.koin.android.scope.AndroidScopeComponent
import org.koin.core.scope.Scope
import org.koin.core.scope.ScopeCallback

/** Tells [owner] that its Koin scope closed, as koin-android does for an AndroidScopeComponent. */
class ScopeObserver(val owner: Any) : ScopeCallback {
    override fun onScopeClose(scope: Scope) {
        if (owner is AndroidScopeComponent) {
            owner.onCloseScope()
        }
    }
}
