package app.player

import J3.O_2

import a6.r_2

import android.content.Context

import errors.ErrorHandler

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet

import app.viewcompat.CompatUtils

import q2.s_2

import r2.h_2
import r2.u_2
import r2.w_2

import app.playback.PlaybackState

import station.StateSource
import player.state.StationContext
import player.state.TrackMetaFormatter

import util.StringTrimmer

import x1.C0_2
import x1.C_2
import x1.I
import x1.J_2
import x1.V_2
import x1.X_2
import x1.j0_2
import x1.j_2
import x1.k0_2
import x1.k_2
import x1.l0_2
import x1.m0_2
import x1.o_2
import x1.q0_2
import x1.z0_2

/**
 * Adapts player o_2 to StreamPlayer, and turns listener callbacks (l0_2) into Rx streams.
 */
class PlayerAdapter(
    val context: Context,
    val userAgent: String,
    policyConfig: StateSource,
    scope: r_2,
    val errorReporter: ErrorHandler
) : StreamPlayer, l0_2 {
    init {
        StringTrimmer(24)
    }

    val errorPolicy: CompatUtils = CompatUtils(policyConfig)
    /**
     * NONE mode does no locking, so each lazy must be first read on a single thread. The default
     * and HLS factories build on this one when first read.
     */
    val progressiveSourceFactory: Lazy<Any> = lazy(LazyThreadSafetyMode.NONE, SourceFactoryProvider(this, 0))
    val defaultSourceFactory: Lazy<Any> = lazy(LazyThreadSafetyMode.NONE, SourceFactoryProvider(this, 2))
    val hlsSourceFactory: Lazy<Any> = lazy(LazyThreadSafetyMode.NONE, SourceFactoryProvider(this, 1))

    var player: o_2? = null
    private val metadataSubject: PublishSubject<StationContext> = PublishSubject.create()
    /**
     * Late subscribers get the latest state at once, starting with NONE. Metadata replays nothing.
     */
    private val playbackStateSubject: BehaviorSubject<PlaybackState> = BehaviorSubject.createDefault(PlaybackState.NONE)

    // Pauses, detaches and stops the player, then removes its media items.
    override fun reset() {
        player?.let {
            val impl = it as C_2
            impl.K()
            val focusManager = impl.w
            impl.K()
            impl.H(focusManager.c(impl.a0.e, false), 1, false)
        }
        // Detaching before stopping keeps the stop and clear callbacks below from reaching this
        // adapter.
        player?.let {
            (it as C_2).C(this)
        }
        player?.let {
            val impl = it as C_2
            impl.K()
            impl.K()
            impl.w.c(1, impl.w())
            impl.G(null)
            val emptyCues = O_2.e
            val positionUs = impl.a0.r
            f2.c(positionUs, emptyCues)
        }
        player?.let {
            val impl = it as C_2
            impl.K()
            // The whole list is removed: Int.MAX_VALUE is clamped to the size. With 3 items, min
            // is 3 and items 0 to 3 go.
            val min = Math.min(Int.MAX_VALUE, impl.n.size)
            val holders = impl.n
            r2.a_2.e(min >= 0 && min <= holders.size)
            val currentIndex = impl.r()
            val oldTimeline = impl.u()
            val size = holders.size
            impl.B++
            impl.D(min)
            val shuffleOrder = impl.G
            val newTimeline = q0_2(holders, shuffleOrder)
            val oldInfo = impl.a0
            val period = impl.m
            val contentPositionMs = impl.n()
            // If the current period survives, the position is kept. Otherwise a replacement is
            // searched for, and if none exists the index is -1 and the position unset.
            val pair = if (!oldTimeline.p() && !newTimeline.p()) {
                val windowIndex = impl.r()
                val periodPosition = oldTimeline.i(impl.a as z0_2, impl.m, windowIndex, w_2.B(contentPositionMs))
                val periodUid = periodPosition.first
                if (newTimeline.b(periodUid) == -1) {
                    val newPeriodUid = I.G(impl.a as z0_2, impl.m, 0, false, periodUid, oldTimeline, newTimeline)
                    if (newPeriodUid != null) {
                        newTimeline.g(newPeriodUid, period)
                        val newWindowIndex = period.c
                        val window = impl.a as z0_2
                        newTimeline.m(newWindowIndex, window, 0L)
                        impl.B(newTimeline, newWindowIndex, w_2.J(window.m))
                    } else {
                        impl.B(newTimeline, -1, -9223372036854775807L)
                    }
                } else {
                    periodPosition
                }
            } else {
                // Going from items to none also gives index -1 and an unset position.
                val isCleared = !oldTimeline.p() && newTimeline.p()
                impl.B(newTimeline, if (isCleared) -1 else impl.v(), if (isCleared) -9223372036854775807L else contentPositionMs)
            }
            val newInfo = impl.A(oldInfo, newTimeline, pair)
            val state = newInfo.e
            // Removing the whole list while the current index is past the new end moves to state
            // 4, unless the state is already 1 or 4.
            val finalInfo = if (state != 1 && state != 4 && min > 0 && min == size && currentIndex >= newInfo.a.o()) newInfo.e(4) else newInfo
            val internalPlayer = impl.j
            val currentShuffleOrder = impl.G
            val handler = internalPlayer.h
            val message = u_2.b()
            // Message 20 carries the removed count in arg2 and the shuffle order.
            message.a = handler.a.obtainMessage(20, 0, min, currentShuffleOrder)
            message.b()
            impl.I(finalInfo, 0, 1, !finalInfo.b.a.equals(impl.a0.b.a), 4, impl.t(finalInfo))
        }
        // Clears shown track info. If it was already empty, distinctUntilChanged drops the repeat.
        metadataSubject.onNext(TrackMetaFormatter.EMPTY_META)
    }

    // Detaches and releases the player.
    fun release() {
        // Detached first so release events are not delivered here.
        player?.let {
            (it as C_2).C(this)
        }
        player?.let {
            val impl = it as C_2
            val builder = StringBuilder("Release ")
                .append(Integer.toHexString(System.identityHashCode(impl))).append(" [ExoPlayerLib/2.18.2] [")
                .append(w_2.e).append("] [")
            val registeredModules = synchronized(J_2::class.java) {
                J_2.b
            }
            r2.a_2.t("ExoPlayerImpl", builder.append(registeredModules).append("]").toString())
            impl.K()
            if (w_2.a < 21) {
                val track = impl.J
                if (track != null) {
                    track.release()
                    impl.J = null
                }
            }
            impl.v.o()
            val volumeManager = impl.x
            val receiver = volumeManager.e
            // A failed unregister is only logged, and the receiver is dropped either way so
            // release continues.
            if (receiver != null) {
                try {
                    volumeManager.a.unregisterReceiver(receiver)
                } catch (e: RuntimeException) {
                    r2.a_2.E(e, "StreamVolumeManager", "Error unregistering stream volume receiver")
                }
                volumeManager.e = null
            }
            val focusManager = impl.w
            focusManager.c = null
            focusManager.a()
            if (!impl.j.x()) {
                impl.k.d(10, x1.p_2(0))
            }
            val listeners = impl.k
            val holders = listeners.d
            // Each holder is marked released. One with a pending flag (c) gets its
            // iteration-finished event once before the set is cleared.
            for (holder in holders as CopyOnWriteArraySet<h_2>) {
                val iterationFinishedEvent = listeners.c
                holder.d = true
                if (holder.c) {
                    holder.c = false
                    iterationFinishedEvent.f(holder.a, holder.b.c())
                }
            }
            holders.clear()
            listeners.g = true
            impl.i.a.removeCallbacksAndMessages(null)
            val analytics = impl.p
            val eventListeners = (impl.r as s_2).b.a as CopyOnWriteArrayList<q2.e_2>
            // Only entries bound to this analytics collector are marked and removed. Removing
            // during the loop is allowed because iteration walks a snapshot.
            for (entry in eventListeners) {
                if (entry.b === analytics) {
                    entry.c = true
                    eventListeners.remove(entry)
                }
            }
            // Moves to state 1 and resets to the current period. Then p copies r and q is zeroed.
            val idleInfo = impl.a0.e(1)
            impl.a0 = idleInfo
            val resetInfo = idleInfo.a(idleInfo.b)
            impl.a0 = resetInfo
            resetInfo.p = resetInfo.r
            impl.a0.q = 0L
            val collector = impl.p
            val handler = collector.h
            r2.a_2.i(handler)
            val releaseTask = A3.i_2(collector, 24)
            // Collector cleanup is posted to its own handler, not run here.
            handler.a.post(releaseTask)
            impl.h.s()
            val surface = impl.L
            if (surface != null) {
                surface.release()
                impl.L = null
            }
        }
        // Later calls become no-ops through player?.let.
        player = null
        metadataSubject.onNext(TrackMetaFormatter.EMPTY_META)
    }

    override fun setVolume(volume: Float) {
        player?.let {
            val impl = it as C_2
            impl.K()
            // 1.5 becomes 1.0. Only a change is applied, scaled by the focus manager's g: 0.8 with
            // g 0.5 plays at 0.4.
            val clamped = w_2.g(volume, 0.0f, 1.0f)
            if (impl.U != clamped) {
                impl.U = clamped
                impl.E(1, 2, impl.w.g * clamped)
                impl.k.d(22, x1.r_2(clamped))
            }
        }
    }

    override fun f(x: C0_2?) {
    }

    override fun a(x: Boolean) {
    }

    override fun t(x: X_2?) {
    }

    override fun r(x: j_2?) {
    }

    override fun A(x1: Int, x2: Boolean) {
    }

    override fun p(x1: Float) {
    }

    override fun m(x: List<Any?>?) {
    }

    override fun v(x: k0_2?) {
    }

    override fun n(x1: Int, x2: Boolean) {
    }

    override fun k(x: j0_2?) {
    }

    override fun l(x: Boolean) {
    }

    override fun u(x1: Int, x2: Int) {
    }

    override fun o(x1: Int, x2: Boolean) {
    }

    override fun e(x: Int) {
    }

    override fun b(x: k_2?) {
    }

    override fun d(x: Int) {
    }

    override fun C(x: Boolean) {
    }

    override fun g(x: f2.c) {
    }

    override fun y(error: k_2) {
        val cause = error.cause
        // Errors whose cause isSslCause are dropped silently. Player state is not touched here
        // either way.
        if (!errorPolicy.isSslCause(cause)) {
            errorReporter.onError(error)
        }
    }

    /**
     * Any state other than 1 to 4 throws inside the callback.
     */
    override fun q(x: Int) {
        this.playbackStateSubject.onNext(
            when(x) {
                2 -> PlaybackState.CONNECTING
                3 -> PlaybackState.PLAYING
                1, 4 -> PlaybackState.PAUSED
                else -> throw IllegalArgumentException("state=$x")
            }
        )
    }

    override fun stop() {
        reset()
    }

    override fun metadataChanges(): Observable<StationContext> {
        // Consecutive equal items are dropped, judged by equals.
        return this.metadataSubject.distinctUntilChanged()
    }

    override fun playbackStateChanges(): Observable<PlaybackState> {
        return this.playbackStateSubject.distinctUntilChanged()
    }

    override fun x(x1: Int, x2: m0_2, x3: m0_2) {
    }

    override fun B(metadata: Q1.c) {
        // The first ICY entry decides; its title is split into "artist - title"
        val entry = metadata.a.find { it is U1.c } as U1.c?
        val musicMetadata = if (entry == null) {
            TrackMetaFormatter.EMPTY_META
        } else {
            // A null title is treated like a blank one and gives EMPTY_META.
            val text = entry.b ?: ""
            if (text.isBlank()) {
                TrackMetaFormatter.EMPTY_META
            } else {
                // The limit keeps later separators in the title: "A - B - C" gives artist "A",
                // title "B - C". A blank half, as in " - Song", keeps the whole text as title.
                val artistTitle = text.split(" - ", limit = 2)
                if (artistTitle.size == 2 && !artistTitle[0].isBlank() && !artistTitle[1].isBlank()) {
                    StationContext(title = artistTitle[1], artist = artistTitle[0])
                } else {
                    StationContext(title = text)
                }
            }
        }
        this.metadataSubject.onNext(musicMetadata)
    }

    override fun j(p0: V_2, p1: Int) {

    }
}
