/*
 * Registers Glide as a startup component, building its shared instance from the context with no
 * prerequisite initializers.
 */
package ru.jalvebex.core.startup

import android.content.Context
import androidx.annotation.Keep
import androidx.startup.Initializer
import com.bumptech.glide.Glide

@Keep
class GlideInitializer : Initializer<Glide> {
    override fun dependencies(): List<Class<out Initializer<*>>> {
        return emptyList()
    }

    override fun create(context: Context): Glide {
        return Glide.get(context)
    }
}
