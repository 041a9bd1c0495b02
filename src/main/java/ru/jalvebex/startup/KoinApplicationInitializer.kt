/*
 * Starts the global Koin container from the startup library and returns it. The check and the
 * start run under a lock on GlobalContext, so two calls cannot both start a container; a later
 * call throws PlaybackException.
 */
package ru.jalvebex.startup

import android.content.Context
import androidx.annotation.Keep
import androidx.startup.Initializer
import app.di2.KoinSetupLambda
import org.koin.core.context.GlobalContext
import org.koin.core.KoinApplication
import app.player2.PlaybackException

@Keep
class KoinApplicationInitializer : Initializer<KoinApplication> {
    override fun dependencies(): List<Class<out Initializer<*>>> {
        return emptyList()
    }

    override fun create(context: Context): KoinApplication {
        val setup = KoinSetupLambda(context, 0)
        return synchronized(GlobalContext) {
            val config = KoinApplication.init()
            // Only one global container may be started.
            if (GlobalContext.getOrNull() != null) {
                throw PlaybackException()
            }
            // Setup is applied only after the container is registered globally, and eager
            // instances are created last, once setup has run.
            GlobalContext.startKoin(config)
            setup.invoke(config)
            config.createEagerInstances()
            config
        }
    }
}
