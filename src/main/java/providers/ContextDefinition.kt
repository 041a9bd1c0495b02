package providers

import android.content.Context
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * The Koin definition of the app's context singleton: it hands back [context]. Kind 0 is the
 * binding as Application (and Context), kind 1 as Context only; both give the same object.
 */
class ContextDefinition(val context: Context, val kind: Int) : (Scope, ParametersHolder) -> Context {
    override fun invoke(scope: Scope, parameters: ParametersHolder): Context = context
}
