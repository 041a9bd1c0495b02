/*
 * Fetches a URL's response headers or runs a Runnable, depending on the task type. For type 1, the
 * headers of a 200 response are gathered into a case-insensitive map, and the connection is always
 * disconnected. A private helper looks up a static getClientInterceptor method by reflection and
 * returns null on lookup or invocation failures.
 */
package app.station

import android.content.Context
import java.lang.reflect.InvocationTargetException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.security.GeneralSecurityException
import java.util.TreeMap
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import javax.net.ssl.SSLContext

/**
 * Callable running one of several tasks selected by [taskType].
 */
class ChannelTask(val payload: Any?, val taskType: Int) : Callable<Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun call(): Any? {
        // Payload type depends on taskType: 1 a URL string, and any other value runs the payload
        // as a Runnable and returns null.
        when (taskType) {
            1 -> {
                val url = payload as String
                var connection: URLConnection? = null
                try {
                    connection = URL(url).openConnection()
                    // A non-HTTP URL, such as a file: URL, throws ClassCastException out of
                    // call(), and the finally block then skips disconnect.
                    val http = connection as HttpURLConnection
                    // Any other status, such as 204 or 404, returns an empty map.
                    if (http.responseCode == 200) {
                        // Keys are compared case-insensitively, so "Content-Type" and
                        // "content-type" share one list.
                        val map = TreeMap<String, MutableList<String>>(String.CASE_INSENSITIVE_ORDER)
                        // Reading stops at the first index whose key or value is null, except
                        // index 0, the status line on the JVM's connection, which has no key.
                        for (i in 0 until Int.MAX_VALUE) {
                            val key = connection.getHeaderFieldKey(i) ?: if (i == 0) continue else break
                            val value = connection.getHeaderField(i) ?: break
                            // Repeated headers such as Set-Cookie append to one list in the order
                            // they arrive.
                            map.getOrPut(key) { arrayListOf() }.add(value)
                        }
                        return map
                    } else {
                        return emptyMap<String, List<String>>()
                    }
                } finally {
                    if (connection is HttpURLConnection) {
                        connection.disconnect()
                    }
                }
            }
            else -> {
                // A payload that is not a Runnable throws ClassCastException here.
                val runnable = payload as Runnable
                runnable.run()
                return null
            }
        }
    }

    private fun loadCensusInterceptor(log: Logger, className: String, vararg args: Any?): Any? {
        return try {
            val accessor = Class.forName(className)
            // Every parameter is a primitive boolean, so the argument count picks the overload:
            // three args look up getClientInterceptor(boolean, boolean, boolean).
            val parameterTypes = Array(args.size) { Boolean::class.javaPrimitiveType }
            val method = accessor.getDeclaredMethod("getClientInterceptor", *parameterTypes)
            // The null receiver means the method is static.
            method.invoke(null, *args)
        } catch (e: ClassNotFoundException) {
            // The four listed exceptions are each logged at FINE and give null; others, such as
            // IllegalArgumentException from invoke, propagate.
            log.log(Level.FINE, "Unable to apply census stats", e)
            null
        } catch (e: NoSuchMethodException) {
            log.log(Level.FINE, "Unable to apply census stats", e)
            null
        } catch (e: IllegalAccessException) {
            log.log(Level.FINE, "Unable to apply census stats", e)
            null
        } catch (e: InvocationTargetException) {
            log.log(Level.FINE, "Unable to apply census stats", e)
            null
        }
    }
}
