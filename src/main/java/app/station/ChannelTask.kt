package app.station

import R4.K_2
import T4.K0_2
import T4.M0_2
import T4.e0_2
import T4.s1_2
import T4.y0_2
import T4.z1_2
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
import l.v1_2
import y4.k_2

/**
 * Callable running one of several tasks selected by [taskType].
 */
class ChannelTask(val payload: Any?, val taskType: Int) : Callable<Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun call(): Any? {
        // Payload type depends on taskType: 0 takes q4.b_2, 1 a URL string, 2 a v1_2, and any
        // other value runs the payload as a Runnable and returns null.
        when (taskType) {
            0 -> {
                val collection = payload as q4.b_2
                val resultSource = a3.j_2()
                val registrationSource = a3.j_2()
                val options = s0.c(false)
                val executor = z4.l_2.a
                val listener = q4.r_2(0, resultSource, registrationSource)
                val wrappedListener = q4.r_2(1, collection, listener)
                val asyncListener = s4.b_2(executor, wrappedListener)
                val client = collection.b.h
                val query = collection.a
                // The empty block only waits until any thread holding this lock releases it.
                synchronized((client.c_2 as z4.f).b as z4.d_2) {}
                val queryListener = s4.p_2(query, options, asyncListener)
                (client.c_2 as z4.f).C(s4.i_2(client, queryListener, 1))
                registrationSource.b(s4.m_2(collection.b.h, queryListener, asyncListener))
                // Turn the result task into a single
                val task = resultSource.a
                // Cancelled tasks become an error carrying CancellationException, finished tasks
                // give their value or their error, and pending tasks are wrapped so the result
                // arrives later.
                return if (task.d) {
                    o5.r_2(K0.a_2(CancellationException(), 3), 3)
                } else if (task.f()) {
                    if (task.g()) {
                        b5.m_2.a(task.e())
                    } else {
                        val error = task.d()
                        h5.c.a(error, "exception is null")
                        o5.r_2(K0.a_2(error, 3), 3)
                    }
                } else {
                    o5.r_2(TaskOnSubscribe(task, 1), 1)
                }
            }
            1 -> {
                val url = payload as String
                var connection: URLConnection? = null
                try {
                    connection = URL(url).openConnection()
                    val http = connection as HttpURLConnection
                    // Only status 200 yields headers; any other status, including other 2xx codes,
                    // gives an empty map.
                    if (http.responseCode == 200) {
                        // Case-insensitive keys make "Content-Type" and "content-type" share one
                        // list.
                        val map = TreeMap<String, MutableList<String>>(String.CASE_INSENSITIVE_ORDER)
                        // Reading stops at the first index whose key or value is null.
                        for (i in 0 until Int.MAX_VALUE) {
                            val key = connection.getHeaderFieldKey(i) ?: break
                            val value = connection.getHeaderField(i) ?: break
                            map.getOrPut(key) { arrayListOf() }.add(value)
                        }
                        return map
                    } else {
                        return emptyMap<String, List<String>>()
                    }
                } finally {
                    // Runs even when the cast above fails, but then the connection is not HTTP and
                    // is left alone.
                    if (connection is HttpURLConnection) {
                        connection.disconnect()
                    }
                }
            }
            2 -> {
                val provider = payload as v1_2
                val asyncQueue = provider.c_2 as z4.f
                val context = provider.a as Context
                val databaseInfo = provider.f as I3.j_2

                // An SSL update failure is only logged; the channel is still built.
                try {
                    X2.a_2.a(context)
                } catch (e: F2.g_2) {
                    android.support.v4.media.a_2.i(2, "GrpcCallProvider", "Failed to update ssl context: %s", e)
                } catch (e: F2.h_2) {
                    android.support.v4.media.a_2.i(2, "GrpcCallProvider", "Failed to update ssl context: %s", e)
                } catch (e: IllegalStateException) {
                    android.support.v4.media.a_2.i(2, "GrpcCallProvider", "Failed to update ssl context: %s", e)
                }

                val target = databaseInfo.e as String
                // Throws before any builder is created.
                if (K_2.a == null) {
                    throw C0.c(5, 0.toByte())
                }
                val channelBuilder = U4.f.forTarget(target)
                if (!databaseInfo.b) channelBuilder.J = 2
                // The keep-alive time is at least 30 s (30,000,000,000 ns), or y0_2.k if that is
                // larger; at or above U4.f.P it becomes Long.MAX_VALUE, which keepAliveEnabled
                // treats as off.
                channelBuilder.K = Math.max(TimeUnit.SECONDS.toNanos(30L), y0_2.k)
                if (channelBuilder.K >= U4.f.P) {
                    channelBuilder.K = Long.MAX_VALUE
                }
                val androidBuilder = S4.d_2(channelBuilder)
                androidBuilder.f_2 = context

                val builder = androidBuilder.e
                val executor = builder.F
                val service = builder.G
                val factory = when (s.e_2.d(builder.J)) {
                    0 -> {
                        try {
                            // The socket factory is created once and kept in builder.H; a
                            // GeneralSecurityException becomes a RuntimeException.
                            if (builder.H == null) builder.H = SSLContext.getInstance("Default", V4.l_2.d.a).socketFactory
                            builder.H
                        } catch (e: GeneralSecurityException) { throw RuntimeException("TLS Provider failure", e) }
                    }
                    1 -> null
                    else -> throw RuntimeException("Unknown negotiation type: " + B1.e_2.q(builder.J))
                }
                val socketOptions = builder.I
                val u = builder.u
                val keepAliveEnabled = builder.K != Long.MAX_VALUE
                val transport = U4.e_2(executor, service, factory, socketOptions, u, keepAliveEnabled, builder.K, builder.L, builder.M, builder.N, builder.t)

                val objectPool = z1_2(2)
                val executorPool = B3.g_2(e0_2.m, 12)
                val supplier = e0_2.o
                val logger = T4.e_2.z

                // Census interceptors are optional and only added when their classes are present
                val interceptors = ArrayList(builder.g)
                // Each interceptor is inserted at index 0, so tracing, added last, runs ahead of
                // stats and of builder.g.
                if (builder.v) {
                    val interceptor = loadCensusInterceptor(logger, "io.grpc.census.InternalCensusStatsAccessor", builder.w, builder.x, false)
                    if (interceptor != null) interceptors.add(0, interceptor)
                }
                if (builder.y) {
                    val interceptor = loadCensusInterceptor(logger, "io.grpc.census.InternalCensusTracingAccessor")
                    if (interceptor != null) interceptors.add(0, interceptor)
                }
                val channelImpl = K0_2(builder, transport, objectPool, executorPool, supplier, interceptors)
                val managed = M0_2(channelImpl)
                val channel = S4.c(managed, androidBuilder.f_2)
                // The new channel is queued on asyncQueue before provider.d is set.
                asyncQueue.C(k_2(provider, channel, 0))

                // Copy of the default call options with the ASYNC value set for the key
                val defaults = R4.c.i
                val key = Y4.b_2.a
                val stubType = Y4.a_2.ASYNC
                H0.a_2.i(key, "key")
                val callOptions = R4.c(defaults)
                // Row index of the key in defaults.d, or -1 when absent.
                val keyIndex = run {
                    var idx = -1
                    for (j in defaults.d.indices) if (key == defaults.d[j][0]) { idx = j; break }
                    idx
                }
                // A missing key adds one row: 3 default rows give 4, with the key at index 3.
                val length = defaults.d.size + if (keyIndex == -1) 1 else 0
                callOptions.d = java.lang.reflect.Array.newInstance(Any::class.java, length, 2) as Array<Array<Any?>>
                System.arraycopy(defaults.d, 0, callOptions.d, 0, defaults.d.size)

                // A new outer array is filled, so defaults.d keeps its original rows.
                if (keyIndex == -1) {
                    callOptions.d[defaults.d.size] = arrayOf<Any?>(key, stubType)
                } else {
                    callOptions.d[keyIndex] = arrayOf<Any?>(key, stubType)
                }

                val credentials = provider.g as y4.h_2
                // Credentials and then the queue executor are set on successive R4.c objects;
                // provider.d receives the last one.
                val withCredentials = R4.c(callOptions)
                withCredentials.c = credentials
                val queueExecutor = asyncQueue.b as z4.d_2
                val withExecutor = R4.c(withCredentials)
                withExecutor.b = queueExecutor

                provider.d = withExecutor
                android.support.v4.media.a_2.i(1, "GrpcCallProvider", "Channel successfully reset.")

                return channel
            }
            else -> {
                val runnable = payload as Runnable
                runnable.run()
                return null
            }
        }
    }

    /**
     * Calls the static getClientInterceptor and returns null, logged at FINE, on the four
     * reflection failures; any other exception propagates.
     */
    private fun loadCensusInterceptor(log: Logger, className: String, vararg args: Any?): s1_2? {
        return try {
            val accessor = Class.forName(className)
            // Every argument must be a Boolean, since one primitive boolean parameter is declared
            // per argument.
            val parameterTypes = Array(args.size) { Boolean::class.javaPrimitiveType }
            val method = accessor.getDeclaredMethod("getClientInterceptor", *parameterTypes)
            method.invoke(null, *args) as s1_2?
        } catch (e: ClassNotFoundException) {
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
