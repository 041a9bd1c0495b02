package injection

import android.content.ComponentCallbacks
import org.koin.android.ext.android.getKoin
import org.koin.core.Koin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import kotlin.reflect.KClass

/**
 * Koin lookups from an Android component (activity, service): scope(component) reaches the app's
 * Koin container, where the widget's definitions are.
 */
object KoinLookup {
    fun scope(component: ComponentCallbacks): ComponentScope = ComponentScope(component.getKoin())

    class ComponentScope(private val koin: Koin) {
        fun get(qualifier: Qualifier?, parameters: ParametersDefinition?, clazz: KClass<*>): Any =
            koin.get(clazz, qualifier, parameters)
    }
}
