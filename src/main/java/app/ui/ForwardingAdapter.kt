/*
 * Adapts one wrapped object to many single-method interfaces at once. Each override casts `target`
 * to the type it expects and forwards to it, while methods that serve several callers (apply,
 * create, handle, then) branch on `kind`. Several overrides hold their own logic rather than just
 * forwarding: decoder scoring, IME content commit, preference-change subscription,
 * microsecond-to-sample mapping and crash-report file cleanup. An instance works only for the
 * methods whose casts match its target. Any other call throws ClassCastException.
 */
package app.ui

import android.content.ClipData
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import androidx.fragment.app.V_2
import app.car.CarModeCallback
import app.db2.Station
import app.db2.StationSelector
import app.playback.PlaybackMapper
import app.playback.SourceMapper
import app.secureprefs.PrefChangeListener
import app.secureprefs.PrefCheck
import audio.SampleIndexer
import audio.StreamInfo
import codec.DecoderInfo
import codec.DecoderRanking
import codec.QueryException
import compat.Mapper
import components.ComponentCreator
import components.ComponentLookup
import content.ContentInfoImpl
import contentcompat.ContentBuilder
import contentcompat.LegacyContentBuilder
import contentcompat.PlatformContentBuilder
import contentcompat.ViewContent
import crash.NativeComponentHolder
import deferred.LazyProvider
import deferred.ProviderHandler
import dialogs.CancelListener
import disposables.CancellableHandle
import disposables.DisposableSlots
import emitters.ValueEmitter
import favorites.FavoritesFragment
import filters.FilterFunction
import jalvebex.ui.DispatchingFunctionReference
import input.CommitContentListener
import media.TransformResult
import media.Transformer
import player.state.PlaybackLambda
import player.state.PlayerStateData
import player.state.StationRangeFilter
import reactive.ValueSource
import reactive.ValueStream
import reactive.ValueTest
import reports.ReportResult
import sending.ReportSender
import sorting.SortFunction
import storage.ReportFiles
import storage.SessionFileFilter
import streams.CancelAction
import streams.EmitterSource
import streams.MapFunction
import support.ContentInfo
import support.ProvidedComponent
import tasks.PendingTask
import tasks.ResultListener
import tasks.TaskContinuation
import util.MathUtil
import widget.ContentEditText
import java.io.File
import java.util.concurrent.CountDownLatch

// Single-method callbacks merged into one class; `kind` picks the behaviour
// where a method serves several callers, `target` is the wrapped object.
class ForwardingAdapter(
    val target: Any?,
    val kind: Int,
) : Mapper,
    SampleIndexer,
    CancelListener,
    EmitterSource,
    DecoderRanking,
    ComponentCreator,
    ProviderHandler,
    TaskContinuation,
    MapFunction,
    ValueTest,
    CommitContentListener,
    ResultListener {

    /**
     * Forwards the result unchanged to a SortFunction and drops whatever it returns.
     */
    override fun onResult(p0: Any?) {
        (target as SortFunction).invoke(p0)
    }

    /**
     * Every kind except 2 calls invoke(arg) on the target and casts the result to the type its
     * caller expects. Kinds not listed, including 0, treat the target as a PrefCheck that returns
     * a Boolean.
     */
    override fun apply(arg: Any?): Any? {
        return when (kind) {
            2 -> (target as Transformer).let { arg as TransformResult }
            3 -> (target as CarModeCallback).invoke(arg) as ValueSource
            4 -> (target as StationSelector).invoke(arg) as Station
            5 -> (target as StationSelector).invoke(arg) as Station
            6 -> (target as SortFunction).invoke(arg) as List<*>
            9 -> (target as DispatchingFunctionReference)
                .invoke(arg) as PlaybackStateCompat
            10 -> (target as DispatchingFunctionReference)
                .invoke(arg) as MediaMetadataCompat
            11 -> (target as StationRangeFilter).invoke(arg) as ValueStream
            12 -> (target as PlaybackLambda).invoke(arg) as ValueStream
            13 -> (target as PlaybackLambda).invoke(arg) as ValueStream
            16 -> (target as PlaybackMapper).invoke(arg) as ValueStream
            17 -> (target as StationSelector).invoke(arg) as PlayerStateData
            18 -> (target as SourceMapper).invoke(arg) as ValueSource
            else -> (target as PrefCheck).invoke(arg) as Boolean
        }
    }

    /**
     * Kind 14 only checks that the target is a ProvidedComponent. Every kind returns the target
     * itself, and the lookup request is never read.
     */
    override fun create(request: ComponentLookup): Any? = when (kind) {
        14 -> (target as ProvidedComponent)
        else -> target
    }

    override fun handle(provider: LazyProvider) {
        when (kind) {
            // Kind 19 stores the newly provided holder into the target's componentRef. The debug
            // message is written only when that tag is loggable at level 3, which is Log.DEBUG.
            19 -> {
                val holder = target as NativeComponentHolder
                if (Log.isLoggable("FirebaseCrashlytics", 3)) {
                    Log.d("FirebaseCrashlytics", "Crashlytics native component now available.", null)
                }
                holder.componentRef.set(provider.get() as NativeComponentHolder)
            }
            else -> {
                // Other kinds treat the target as a name and add a new kind-20 adapter carrying it
                // to the provided holder's listeners.
                val name = target as String
                (provider.get() as NativeComponentHolder).listeners.add(ForwardingAdapter(name, 20))
            }
        }
    }

    // 1 if the decoder supports the format, 0 if not, -1 if the query failed.
    override fun score(op: Any?): Int {
        // The target is the format handed to supports(). Only QueryException is turned into -1;
        // any other exception propagates to the caller.
        val format = target as FavoritesFragment
        val decoder = op as DecoderInfo
        return try {
            if (decoder.supports(format)) 1 else 0
        } catch (e: QueryException) {
            -1
        }
    }

    override fun onCommitContent(content: ContentInfo, flags: Int, opts: Bundle?): Boolean {
        val repo = target as ContentEditText
        val sdkInt = Build.VERSION.SDK_INT
        var opts1: Bundle? = opts
        // On API 25 and later with flag bit 1 set, a permission request is made first, and its
        // failure rejects the commit. The wrapped object is then put under the INPUT_CONTENT_INFO
        // key in a new Bundle, or in a copy of opts, so the caller's bundle is never modified.
        if (sdkInt >= 25 && (flags and 1) != 0) {
            try {
                (content.impl as ContentInfoImpl).requestPermission()
            } catch (e: Exception) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e)
                return false
            }
            val linkageError = (content.impl as ContentInfoImpl).unwrap() as Parcelable
            opts1 = if (opts1 == null) {
                Bundle()
            } else {
                Bundle(opts1)
            }
            opts1.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", linkageError)
        }
        val impl = content.impl as ContentInfoImpl
        // Builds a one-item clip from the content's description and URI. API 31 and later use the
        // platform builder, older levels the legacy one.
        val clip = ClipData(impl.description(), ClipData.Item(impl.contentUri()))
        val f: ContentBuilder = if (sdkInt >= 31) {
            PlatformContentBuilder(clip, 2)
        } else {
            LegacyContentBuilder(clip, 2)
        }
        f.setLinkUri(impl.linkUri())
        f.setExtras(opts1)
        // The commit succeeds only when nothing comes back from performReceiveContent. Any
        // leftover content makes it return false.
        return ViewContent.performReceiveContent(repo, f.build()) == null
    }

    // Emits preference changes until the subscription is cancelled.
    override fun subscribe(moduleName: ValueEmitter) {
        // The unregister action is attached to the emitter before the listener is registered.
        // Cancelling the subscription then removes exactly this listener.
        val prefs = target as SharedPreferences
        val listener = PrefChangeListener(moduleName)
        val unREgister = CancelAction { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
        DisposableSlots.set(moduleName, CancellableHandle(unREgister))
        prefs.registerOnSharedPreferenceChangeListener(listener)
    }

    // Maps a time in microseconds to a sample index within the stream.
    override fun sampleIndex(position: Long): Long {
        val id = target as StreamInfo
        // Multiplies before dividing to keep precision. For example, 500000 µs at 44100 Hz gives
        // 22050. The result is clamped to 0..totalSamples-1, so negative times map to 0 and times
        // past the end map to the last sample.
        val period = (position * id.sampleRate) / 1000000L
        return MathUtil.constrain(period, 0L, id.totalSamples - 1L)
    }

    /**
     * Forwards cancellation to the target's a() with no other handling.
     */
    override fun onCancel() {
        (target as V_2).a()
    }

    override fun test(p0: Any?): Boolean {
        return (target as FilterFunction).invoke(p0) as Boolean
    }

    override fun then(task: PendingTask): Any? {
        // Kind 21 handles the report task. On success it logs the session id, deletes every file
        // for that session from the reports, priority and native directories, and returns true. On
        // failure it logs the task's exception, keeps the files and returns false. Every other
        // kind counts down the target latch once, releasing a waiting thread, and returns null.
        when (kind) {
            21 -> {
                val sender = target as ReportSender
                var delivered = false
                if (task.succeeded()) {
                    val result = task.result() as ReportResult
                    val message = "Crashlytics report successfully enqueued to DataTransport: " + result.sessionId
                    if (Log.isLoggable("FirebaseCrashlytics", 3)) {
                        Log.d("FirebaseCrashlytics", message, null)
                    }
                    val store = sender.fileStore as ReportFiles
                    val filter = SessionFileFilter(result.sessionId)
                    val files = ReportFiles.combine(
                        ReportFiles.listFiles(store.reportsDir, filter),
                        ReportFiles.listFiles(store.priorityDir, filter),
                        ReportFiles.listFiles(store.nativeDir, filter)
                    )
                    for (file in files) {
                        (file as File).delete()
                    }
                    delivered = true
                } else {
                    Log.w("FirebaseCrashlytics", "Crashlytics report could not be enqueued to DataTransport",
                        task.exception())
                }
                return delivered
            }
            else -> {
                (target as CountDownLatch).countDown()
                return null
            }
        }
    }
}
