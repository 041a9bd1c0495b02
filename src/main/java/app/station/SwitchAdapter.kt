/*
 * Adapts one wrapped target to many callback interfaces, choosing the behaviour by the integer tag
 * given at construction. Each method casts the target to the type its tag expects, so a wrong
 * pairing of target and tag fails with a ClassCastException at call time. send posts a log batch
 * as gzipped JSON over HTTP and turns the status into a SendResponse. subscribe bridges a pending
 * task to an emitter by building two more adapters with tags 2 and 3. execute either prunes old
 * rows from the events table or schedules uploads, while the other methods forward a value to a
 * lambda, function or listener and cast the result.
 */
package app.station

import android.util.JsonWriter
import android.util.Log
import android.view.View
import android.view.ViewGroup
import app.async.FailureListener
import app.async.PendingTask
import app.async.PendingTaskImpl
import app.async.SuccessListener
import app.async.TaskRunners
import app.auth.AuthTokenProvider
import app.authapi.AuthProvider
import app.backend.LogBackend
import app.components.ComponentInstance
import app.components.ComponentOwner
import app.contexts.DeliveryContext
import app.emitters.ResultEmitter
import app.encoding.EncodingException
import app.events.ListenerEvent
import app.failures.ErrorReceiver
import app.functions.AsyncBiFunction
import app.functions.AsyncFunction
import app.guard.GuardedSection
import app.idtoken.IdTokenCallback
import app.inject.InstanceProvider
import app.inject.ProviderHandler
import app.json.EncoderConfig
import app.json.JsonObjectWriter
import app.logging.LogHelper
import app.logs.LogBatch
import app.logs.LogResponse
import app.merge.ListCombiner
import app.metadata.MetadataInfo
import app.persistence.EventStore
import app.player.PlayerEvent
import app.player.PlayerHolder
import app.player.PlayerListener
import app.player.PlayerState
import app.reactive.AsyncAction
import app.reactive.AsyncStream
import app.reactive.AsyncValue
import app.reactive.EmitterSubscriber
import app.scheduling.UploadScheduler
import app.di2.KoinSetupLambda
import app.sorting.SortFunction
import app.station.edit.DispatchReference
import app.station.edit.MainFragment
import app.station.edit.PathToStreamLambda
import app.sync.ContextScheduleTask
import app.tasks.SendResponse
import app.tasks.report.SqliteEventStoreUsage
import app.tracks.TrackInfo
import app.transport.ObjectPool
import app.transport.SendRequest
import app.view.InsetsListener
import app.view.ViewInsets
import com.google.firebase.auth.FirebaseAuth
import com.google.protobuf.a0_2
import jalvebex.ui.ResultHandler
import jalvebex.ui.SwitchLambda
import playbackcontrols.PlaybackStateHandler
import playbackcontrols.SlideSheetAnimator
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * Adapter that wraps a single target and implements several callback interfaces.
 * The tag selects which behaviour applies to the wrapped target.
 */
class SwitchAdapter(@JvmField val target: Any?, @JvmField val tag: Int) :
    SuccessListener, EmitterSubscriber, FailureListener, AsyncFunction, AsyncBiFunction,
    InsetsListener, ProviderHandler, GuardedSection, ObjectPool, ListenerEvent {

    /**
     * Tag 2 forwards to a SwitchLambda, which is the pairing subscribe builds; any other tag
     * expects a KoinSetupLambda target.
     */
    override fun onSuccess(p0: Any?) {
        when (tag) {
            2 -> (target as SwitchLambda).invoke(p0)
            else -> (target as KoinSetupLambda).invoke(p0)
        }
    }

    /**
     * The tag fixes both the target's type and the result type; tags 7 and 9 give lists, 11 and 14
     * single values, 4, 6, 8 and 10 actions, and 16, 19 and any unlisted tag streams, and the cast
     * throws if the target returns something else.
     */
    override fun apply(p0: Any): Any = when (tag) {
        4 -> (target as SortFunction).invoke(p0) as AsyncAction
        7 -> (target as SwitchLambda).invoke(p0) as List<*>
        9 -> (target as SwitchLambda).invoke(p0) as List<*>
        6 -> (target as SwitchLambda).invoke(p0) as AsyncAction
        8 -> (target as SwitchLambda).invoke(p0) as AsyncAction
        10 -> (target as SwitchLambda).invoke(p0) as AsyncAction
        11 -> (target as ResultHandler).invoke(p0) as AsyncValue
        14 -> (target as PathToStreamLambda).invoke(p0) as AsyncValue
        16 -> (target as PlaybackStateHandler).invoke(p0) as AsyncStream
        19 -> (target as DispatchReference).invoke(p0) as AsyncStream
        else -> (target as SortFunction).invoke(p0) as AsyncStream
    }

    // Posts the batch as gzipped JSON and maps the HTTP result to a response.
    @Throws(IOException::class)
    fun send(request: SendRequest): SendResponse {
        // The adapter must wrap a LogBackend here; its read timeout and encoder configure the
        // request.
        val backend = target as LogBackend
        val url = request.url as URL
        LogHelper.debug(url, "CctTransportBackend", "Making request to: %s")
        // openConnection does not connect yet; the connection is made when the output stream is
        // first requested inside the try, which is why connect failures are caught there.
        val connection = url.openConnection() as HttpURLConnection
        // The connect timeout is fixed at 30000 ms, while the read timeout comes from the backend.
        connection.connectTimeout = 30000
        connection.readTimeout = backend.readTimeout
        connection.doOutput = true
        // Redirects are not followed, so 301, 302 and 307 reach the check below and are returned
        // to the caller with the Location URL.
        connection.instanceFollowRedirects = false
        connection.requestMethod = "POST"
        connection.setRequestProperty("User-Agent", "datatransport/3.0.0 android/")
        // The body is gzipped below, so this header must match it; Accept-Encoding lets the server
        // gzip the reply, which the reading code unwraps.
        connection.setRequestProperty("Content-Encoding", "gzip")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept-Encoding", "gzip")
        // The key header is sent only when the request carries one; a null key leaves it out.
        val apiKey = request.apiKey as String?
        if (apiKey != null) {
            connection.setRequestProperty("X-Goog-Api-Key", apiKey)
        }
        try {
            // use closes the gzip stream first, which writes its trailer, and then the
            // connection's stream.
            connection.outputStream.use { outputStream ->
                GZIPOutputStream(outputStream).use { stream ->
                    val encoder = backend.encoder
                    val batch = request.batch as LogBatch
                    val writer = BufferedWriter(OutputStreamWriter(stream))
                    val config = encoder.config as EncoderConfig
                    val objectWriter = JsonObjectWriter(
                        writer,
                        config.objectEncoders,
                        config.valueEncoders,
                        config.fallbackEncoder,
                        config.ignoreNullValues
                    )
                    // finish completes the JSON document, and the flush after it pushes buffered
                    // text into the gzip stream before that stream is closed.
                    objectWriter.add(batch)
                    objectWriter.finish()
                    (objectWriter.jsonWriter as JsonWriter).flush()
                }
            }
        } catch (e: ConnectException) {
            // Connection failures become status 500 with no redirect and no wait instead of an
            // exception.
            Log.e("TransportRuntime." + "CctTransportBackend", "Couldn't open connection, returning with 500", e)
            return SendResponse(500, null, 0L)
        } catch (e: UnknownHostException) {
            Log.e("TransportRuntime." + "CctTransportBackend", "Couldn't open connection, returning with 500", e)
            return SendResponse(500, null, 0L)
        } catch (e: EncodingException) {
            // Encoding failures are reported as status 400.
            Log.e("TransportRuntime." + "CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return SendResponse(400, null, 0L)
        } catch (e: IOException) {
            // ConnectException and UnknownHostException are IOException subtypes, so they must be
            // caught above this clause to get 500 instead of 400.
            Log.e("TransportRuntime." + "CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return SendResponse(400, null, 0L)
        }
        // Reading responseCode waits for the reply and can still throw IOException, which send
        // declares and does not catch.
        val responseCode = connection.responseCode
        Log.i("TransportRuntime." + "CctTransportBackend", a0_2.i(responseCode, "Status Code: "))
        Log.i("TransportRuntime." + "CctTransportBackend", "Content-Type: " + connection.getHeaderField("Content-Type"))
        Log.i("TransportRuntime." + "CctTransportBackend", "Content-Encoding: " + connection.getHeaderField("Content-Encoding"))
        // 301, 302 and 307 skip body parsing and fall through to the redirect result at the end.
        if (responseCode != 302 && responseCode != 301 && responseCode != 307) {
            if (responseCode != 200) {
                // Any other status but 200, such as 404 or 503, returns that code with zero wait
                // and no body read.
                return SendResponse(responseCode, null, 0L)
            }
            return connection.inputStream.use { inputStream ->
                val responseStream: InputStream =
                    if ("gzip" == connection.getHeaderField("Content-Encoding")) {
                        GZIPInputStream(inputStream)
                    } else {
                        inputStream
                    }
                responseStream.use { stream ->
                    val waitMillis = LogResponse.parse(BufferedReader(InputStreamReader(stream))).waitMillis
                    SendResponse(responseCode, null, waitMillis)
                }
            }
        }
        // For a redirect such as 307 the result carries the Location target as a URL and a zero
        // wait.
        val location = connection.getHeaderField("Location")
        return SendResponse(responseCode, URL(location), 0L)
    }

    /**
     * The whole update runs under the token provider's lock, so other code locking that object
     * sees either none or all of it.
     */
    override fun handle(provider: InstanceProvider) {
        val tokenProvider = target as AuthTokenProvider
        synchronized(tokenProvider) {
            // The provider is stored before refreshState runs and before it is read back below to
            // register the token listener.
            tokenProvider.authProvider = provider.get() as AuthProvider
            tokenProvider.refreshState()
            val authProvider = tokenProvider.authProvider as AuthProvider
            // The injected provider must be a FirebaseAuth, or the cast on the next line throws.
            val listener = tokenProvider.tokenListener as IdTokenCallback
            (authProvider as FirebaseAuth).a(listener)
        }
    }

    /**
     * Success reaches the emitter through a SwitchLambda wrapped with tag 2; failure goes to an
     * adapter on the emitter with tag 3, which onFailure sends to onError.
     */
    override fun subscribe(emitter: ResultEmitter) {
        val task = target as PendingTask
        val onResult = SwitchLambda(emitter)
        val successListener = SwitchAdapter(onResult, 2)
        // The task must be a PendingTaskImpl, since both listener methods are called on that type.
        val taskImpl = task as PendingTaskImpl
        // Both listeners run on the same default executor.
        val executor = TaskRunners.defaultExecutor
        taskImpl.addSuccessListener(executor, successListener)
        taskImpl.addFailureListener(executor, SwitchAdapter(emitter, 3))
    }

    /**
     * Tag 13 applies the left and right insets to a fragment's content and notification views; any
     * other tag feeds a slide sheet animator and the view itself, and both return the insets
     * unchanged.
     */
    override fun onApplyInsets(v: View, insets: ViewInsets): ViewInsets {
        when (tag) {
            13 -> {
                val fragment = target as MainFragment
                val insetsInfo = com.bumptech.glide.d_2.i(insets)
                val content = fragment.contentView()
                val left = insetsInfo.left
                val right = insetsInfo.right
                // Only horizontal padding changes; top and bottom keep their current values.
                content.setPadding(left, content.paddingTop, right, content.paddingBottom)
                val notificationView = fragment.notificationView
                (notificationView.layoutParams as ViewGroup.MarginLayoutParams).apply {
                    leftMargin = left
                    rightMargin = right
                    // Assigning layoutParams again makes the view apply the new margins.
                    notificationView.layoutParams = this
                }
                return insets
            }
            else -> {
                val animator = target as SlideSheetAnimator
                val insetsInfo = com.bumptech.glide.d_2.i(insets)
                // The top inset goes to the animator instead of padding, so the view gets a top
                // padding of 0.
                animator.paddingTop = insetsInfo.top
                v.setPadding(insetsInfo.left, 0, insetsInfo.right, insetsInfo.bottom)
                return insets
            }
        }
    }

    /**
     * Tag 22 deletes old events in a transaction and returns the deleted row count; any other tag
     * schedules uploads and returns null.
     */
    override fun execute(): Any? {
        when (tag) {
            22 -> {
                val instance = target as EventStore
                // With a current time of 100000 and cleanUpAgeMillis 30000, events with
                // timestamp_ms below 70000 are deleted.
                val cutoffTime = instance.clock.currentTime() - instance.config.cleanUpAgeMillis

                val db = instance.database()
                // endTransaction in finally commits only if setTransactionSuccessful was reached,
                // so a failing delete is rolled back.
                db.beginTransaction()
                try {
                    val deletedEvents = db.delete(
                        "events",
                        """timestamp_ms < ?""",
                        arrayOf(cutoffTime.toString())
                    )
                    db.setTransactionSuccessful()
                    // Returning inside try still runs finally, so the transaction ends after the
                    // count is taken.
                    return deletedEvents
                } finally {
                    db.endTransaction()
                }
            }
            else -> {
                val uploader = target as ContextScheduleTask

                // Every element of the query result must be a DeliveryContext, and each one is
                // passed to the scheduler.
                val exists = (uploader.eventStore as EventStore).runQuery(SqliteEventStoreUsage(28, false)) as Iterable<*>
                exists.forEach { (uploader.scheduler as UploadScheduler).schedule(it as DeliveryContext, 1) }

                return null
            }
        }
    }

    override fun get(): Any {
        // Fails when no owner is attached.
        target as ComponentOwner
        // Each call returns a new ComponentInstance; nothing from the owner is passed into it.
        return ComponentInstance()
    }

    /**
     * The tag picks which PlayerListener callback receives the wrapped value; tag 27 reads the
     * player's state when invoked, not when the adapter was built.
     */
    override fun invoke(listener: Any?) {
        when (tag) {
            25 -> {
                val state = target as PlayerState
                (listener as PlayerListener).onStateChanged(state)
            }
            26 -> {
                val trackInfo = target as TrackInfo
                (listener as PlayerListener).onTracksChanged(trackInfo)
            }
            27 -> {
                val holder = target as PlayerHolder
                (listener as PlayerListener).onStateChanged(holder.player.state)
            }
            28 -> {
                val metadata = target as MetadataInfo
                (listener as PlayerListener).onMetadataChanged(metadata)
            }
            else -> {
                // Any tag not listed above expects a PlayerEvent target.
                val event = target as PlayerEvent
                (listener as PlayerListener).onPlayerEvent(event)
            }
        }
    }

    /**
     * Tag 0 reports to an ErrorReceiver; any other tag, including the 3 that subscribe uses,
     * passes the exception to an emitter's onError.
     */
    override fun onFailure(p0: Exception) {
        when (tag) {
            0 -> (target as ErrorReceiver).reportError(p0)
            else -> (target as ResultEmitter).onError(p0)
        }
    }

    /**
     * Combines the two values with a ListCombiner whatever the tag; the result must be a list or
     * the cast throws.
     */
    override fun apply(p0: Any, p1: Any): Any {
        return (target as ListCombiner).invoke(p0, p1) as List<*>
    }
}
