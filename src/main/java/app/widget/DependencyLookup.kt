/*
 * Resolves one of two dependencies from the root scope of the provider's Koin container, chosen by
 * selector: 0 yields the Logger, and any other value yields the WidgetController.
 */
package app.widget

import kotlin.jvm.internal.Lambda

import logging.Logger

import org.koin.core.annotation.KoinInternalApi

import ru.jalvebex.widget.WidgetProvider

@OptIn(KoinInternalApi::class)
class DependencyLookup(
    private val provider: WidgetProvider,
    val selector: Int
) : Lambda<Any>(0), () -> Any {
    override fun invoke(): Any = when (selector) {
        0 -> provider.getKoin().scopeRegistry.rootScope.get<Logger>(Logger::class, null, null)
        else -> provider.getKoin().scopeRegistry.rootScope.get<WidgetController>(WidgetController::class, null, null)
    }
}
