/*
 * Creates a new Settings with version set to 1 each time it is invoked, through the shared
 * INSTANCE.
 */
package app.model

import config.Settings
import kotlin.jvm.internal.Lambda

class ModelFactory : Lambda<Any> (0) , Function0<Any> {
    override fun invoke (): Any {
        val settings = Settings()

        settings.version = 1

        return settings
    }

    companion object {
        @JvmField
        val INSTANCE = ModelFactory()
    }
}
