/*
 * Builds the app's Koin container, and param chooses the job. With 0 it takes a KoinApplication
 * and registers the context through a new instance of this class (2 for an Application, 3
 * otherwise), then loads DefaultModule.module plus any ModuleRegistry.additionalModules. Branch 2
 * and the else branch each take a Module and add a root-scope singleton factory backed by
 * ContextDefinition, and branch 2 also maps that factory under Context. Branch 1 starts
 * SyncService with the context. The context module is loaded before the other modules, both loads
 * with override allowed, so a later module defining the same type replaces the earlier definition.
 */
package app.di2

import org.koin.core.annotation.KoinInternalApi
import org.koin.core.qualifier.named
import org.koin.core.definition.indexKey
import app.di.ModuleRegistry
import org.koin.core.logger.Level as LogLevel
import org.koin.core.module.Module
import jalvebex.ui.DefaultModule
import org.koin.core.KoinApplication
import org.koin.core.definition.BeanDefinition
import org.koin.core.definition.Kind as DefinitionKind
import org.koin.core.instance.InstanceFactory
import org.koin.core.instance.SingleInstanceFactory
import providers.ContextDefinition

import android.app.Application
import android.content.Context

import java.util.ArrayList
import java.util.Collections

import kotlin.jvm.internal.Lambda

import ru.jalvebex.core.sync.SyncService

/**
 * param picks the branch: 0 configures Koin, 1 handles a sync event, 2 registers the context as
 * Application and Context, and any other value registers it as Context only.
 */
// Koin's root scope qualifier (ScopeRegistry.rootScopeQualifier, internal there) is "_root_".
@OptIn(KoinInternalApi::class)
class KoinSetupLambda(val context: Context, val param: Int) : Lambda<Any>(1), (Any) -> Any {
    /**
     * The type of p1 depends on param: a KoinApplication for 0, nothing used for 1, and a Module
     * for every other value; a wrong type fails the cast with ClassCastException. Every branch
     * returns Unit.
     */
    override fun invoke(p1: Any): Any = when (param) {
        0 -> {
            val configuration = p1 as KoinApplication
            val koin = configuration.koin
            val logger = koin.logger
            val infoLevel = LogLevel.INFO
            if (logger.isAt(infoLevel)) {
                logger.javaClass
                logger.isAt(infoLevel)
            }
            // An Application context is bound as both Application and Context; any other context
            // is bound only as Context.
            if (context is Application) {
                val module = Module()
                KoinSetupLambda(context, 2).invoke(module)
                koin.loadModules(
                    listOf(module),
                    allowOverride = true
                )
            } else {
                val module = Module()
                KoinSetupLambda(context, 3).invoke(module)
                koin.loadModules(
                    listOf(module),
                    allowOverride = true
                )
            }
            // Capacity 2 is just a starting size, and ensureCapacity grows it for extra modules;
            // for example, 1 default plus 3 additional gives 4.
            val list = ArrayList<Module>(2)
            list.add(DefaultModule.module)
            val additionalModules: Array<Module>? = ModuleRegistry.additionalModules
            // A null or empty array leaves only DefaultModule.module in the list.
            if (additionalModules != null && additionalModules.size > 0) {
                list.ensureCapacity(list.size + additionalModules.size)
                Collections.addAll(list, *additionalModules)
            }
            val modules = list.toTypedArray().toList()
            // KoinApplication keeps its override flag private; the app never changes it from true.
            val allowOverride = true
            // The log level only decides whether the load is timed; both paths load the same
            // modules.
            val canPublish = logger.isAt(infoLevel)
            if (canPublish) {
                val startTime = System.nanoTime()
                koin.loadModules(modules, allowOverride = allowOverride)
                // Elapsed time is in nanoseconds, and dividing by 1_000_000.0 gives milliseconds,
                // so 2_500_000 ns becomes 2.5 ms.
                val duration = System.nanoTime() - startTime
                val timeMs = duration.toDouble()
                val statsMessage = "Koin started with ${koin.instanceRegistry.size()} definitions in ${timeMs / 1_000_000.0} ms"
            } else {
                koin.loadModules(modules, allowOverride = allowOverride)
            }
            Unit
        }

        1 -> {
            SyncService.start(context, true)
            Unit
        }

        2 -> {
            val registry = p1 as Module
            val appContext = context
            // Singleton in the root scope whose primary type is Application, so it resolves with
            // no qualifier.
            val definition = BeanDefinition(
                scopeQualifier = named("_root_"),
                primaryType = Application::class,
                definition = ContextDefinition(appContext, 0),
                kind = DefinitionKind.Singleton
            )
            // SingleInstanceFactory creates the value once from ContextDefinition and then reuses
            // it.
            val instanceFactory: InstanceFactory<*> = SingleInstanceFactory(definition)
            // This indexes the factory under the Application key in the module's mappings.
            registry.indexPrimaryType(instanceFactory)
            val secondaryClass = Context::class
            var beanDefinition = instanceFactory.beanDefinition
            beanDefinition.secondaryTypes = beanDefinition.secondaryTypes.plusElement(secondaryClass)
            // The key matches the primary one except for the type (Context, no qualifier, same
            // scope), so a request for Context gets the same singleton as a request for
            // Application.
            val key = indexKey(secondaryClass, null, beanDefinition.scopeQualifier)
            val conflict = registry.mappings
            // Writing straight into mappings replaces any earlier Context entry in this module
            // without a check.
            conflict[key] = instanceFactory
            Unit
        }

        else -> {
            val registry = p1 as Module
            val appContext = context
            val definition = BeanDefinition(
                scopeQualifier = named("_root_"),
                primaryType = Context::class,
                definition = ContextDefinition(appContext, 1),
                kind = DefinitionKind.Singleton
            )
            val singleInstanceFactory = SingleInstanceFactory(definition)
            // Only the Context key is indexed here; no secondary type is added.
            registry.indexPrimaryType(singleInstanceFactory)
            Unit
        }
    }
}
