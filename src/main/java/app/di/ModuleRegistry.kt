package app.di

import org.koin.core.module.Module

/** Koin modules loaded after DefaultModule at start, in array order; none when null or empty. */
object ModuleRegistry {
    @JvmField
    var additionalModules: Array<Module>? = null
}
