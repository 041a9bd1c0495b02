/*
 * Memoizes the JVM name of each Kotlin class in a shared concurrent map.
 */
package classnames

import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

@JvmField
val classNames = ConcurrentHashMap<KClass<*>, String>()

fun KClass<*>.getClassName(): String {
    return classNames[this] ?: java.name.also { classNames[this] = it }
}
