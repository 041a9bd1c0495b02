/*
 * Wraps one of many single-argument target methods as a bound Kotlin function reference, so a
 * value passed to invoke reaches a playback controller, media session, subject, mapper, DAO,
 * activity or fragment. Each constructor hands FunctionReferenceImpl the receiver, its owner class
 * and a method name and JVM signature chosen from variant, and stores variant. invoke later
 * switches on that same stored variant, casts the receiver and the argument to the expected types,
 * and makes the call. The constructor's metadata and invoke's branch are computed separately, so a
 * variant must name a branch whose receiver type matches the object passed in. Side-effect targets
 * yield Unit, while mapper, builder, store and DAO targets pass their return value back.
 */
package jalvebex.ui

import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.media.MediaBrowserServiceCompat
import cloud.CloudStation
import cloud.CloudStationStore
import errors.ErrorHandler
import io.reactivex.SingleObserver
import io.reactivex.subjects.BehaviorSubject
import kotlin.jvm.internal.FunctionReferenceImpl
import mapping.CloudStationMapper
import mediasession.PlaybackStateMapper
import ru.jalvebex.JalvebexActivity
import ru.jalvebex.car.CarModeActivity
import app.audio.AudioFocusChange
import app.db2.Station
import ru.jalvebex.core.db.StationDao
import player.state.Artwork
import ru.jalvebex.core.model.NowPlaying
import player.state.StationContext
import app.playback.PlaybackController
import app.playback.PlaybackState
import app.station.edit.StationListFragment

/**
 * Bound one-argument function reference; [variant] selects which target method the call is routed to.
 */
class DispatchingFunctionReference : FunctionReferenceImpl, Function1<Any?, Any?> {
    /**
     * Exposed as a plain public field with no getter; set once in every constructor and read by
     * invoke to pick the branch.
     */
    @JvmField
    val variant: Int

    /**
     * Arity 1 matches Function1, and the subject becomes the bound receiver that invoke casts
     * back. The owner class, name and signature describe the reference for reflection, equality
     * and toString, not for dispatch. Fits variants 8, 9, 10 and 14; any other value sends invoke
     * to a branch that casts the subject to a different type and throws.
     */
    constructor(subject: BehaviorSubject<*>, variant: Int) : super(
        1, subject, BehaviorSubject::class.java, "onNext", "onNext(Ljava/lang/Object;)V", 0,
    ) {
        this.variant = variant
    }

    /**
     * Only 13 and 15 get their own metadata, and every other value is described as play. Variants
     * 11, 12, 16 and 17 all call play in invoke, so, for example, (controller, 16) reports
     * play(Station) and sends a Station to controller.play.
     */
    constructor(controller: PlaybackController, variant: Int) : super(
        1,
        controller,
        PlaybackController::class.java,
        when (variant) {
            13 -> "onAudioFocusChange"
            15 -> "setPlaybackState"
            else -> "play"
        },
        when (variant) {
            13 -> "onAudioFocusChange(Lru/jalvebex/core/audiofocus/AudioFocusChange;)V"
            15 -> "setPlaybackState(Lru/jalvebex/core/playback/PlaybackState;)V"
            else -> "play(Lru/jalvebex/core/db/Station;)V"
        },
        0,
    ) {
        this.variant = variant
    }

    /**
     * Variant 7 describes setMetadata, matching invoke's MediaMetadataCompat branch. Variant 5
     * falls into the else arm, described as setPlaybackState, which matches the branch that
     * forwards a PlaybackStateCompat.
     */
    constructor(session: MediaSessionCompat, variant: Int) : super(
        1,
        session,
        MediaSessionCompat::class.java,
        if (variant == 7) "setMetadata" else "setPlaybackState",
        if (variant == 7) {
            "setMetadata(Landroid/support/v4/media/MediaMetadataCompat;)V"
        } else {
            "setPlaybackState(Landroid/support/v4/media/session/PlaybackStateCompat;)V"
        },
        0,
    ) {
        this.variant = variant
    }

    /**
     * Variant 25 converts cloud stations to local ones. Variant 23, the other value invoke handles
     * for this receiver, falls into the toCloudStationList arm.
     */
    constructor(mapper: CloudStationMapper, variant: Int) : super(
        1,
        mapper,
        CloudStationMapper::class.java,
        if (variant == 25) "toLocalStationList" else "toCloudStationList",
        if (variant == 25) {
            "toLocalStationList(Ljava/util/List;)Ljava/util/List;"
        } else {
            "toCloudStationList(Ljava/util/List;)Ljava/util/List;"
        },
        0,
    ) {
        this.variant = variant
    }

    /**
     * Variant 29 is not a case in invoke, so it reaches the final else branch, which calls
     * onItemListChanged. Variant 28 takes the updateLayout arm here and the matching Boolean
     * branch in invoke.
     */
    constructor(fragment: StationListFragment, variant: Int) : super(
        1,
        fragment,
        StationListFragment::class.java,
        if (variant == 29) "onItemListChanged" else "updateLayout",
        if (variant == 29) "onItemListChanged(Ljava/util/List;)V" else "updateLayout(Z)V",
        0,
    ) {
        this.variant = variant
    }

    /**
     * The receiver is untyped here, so nothing at construction checks it against the owner class
     * picked from variant. A mismatch shows up only as a ClassCastException on the first invoke.
     * Unlisted variants such as 1 default to CarModeActivity.play, which branch 1 calls on a
     * CarModeActivity receiver.
     */
    constructor(target: Any?, variant: Int) : super(
        1,
        target,
        when (variant) {
            4, 6 -> PlaybackStateMapper::class.java
            10, 14 -> BehaviorSubject::class.java
            22 -> ErrorHandler::class.java
            24 -> CloudStationStore::class.java
            26, 27 -> StationDao::class.java
            else -> CarModeActivity::class.java
        },
        when (variant) {
            4 -> "buildPlaybackState"
            6 -> "buildMetadata"
            10, 14 -> "onNext"
            22 -> "onError"
            24 -> "addAll"
            26 -> "replaceCustomList"
            27 -> "replaceRemoteList"
            else -> "play"
        },
        when (variant) {
            4 -> "buildPlaybackState(Lru/jalvebex/core/playback/PlaybackState;)Landroid/support/v4/media/session/PlaybackStateCompat;"
            6 -> "buildMetadata(Lru/jalvebex/core/model/NowPlaying\$State;)Landroid/support/v4/media/MediaMetadataCompat;"
            10, 14 -> "onNext(Ljava/lang/Object;)V"
            22 -> "onError(Ljava/lang/Throwable;)V"
            24 -> "addAll(Ljava/util/List;)Lio/reactivex/Completable;"
            26 -> "replaceCustomList(Ljava/util/List;)Lio/reactivex/Completable;"
            27 -> "replaceRemoteList(Ljava/util/List;)Lio/reactivex/Completable;"
            else -> "play(Lru/jalvebex/core/db/Station;)V"
        },
        0,
    ) {
        this.variant = variant
    }

    /**
     * The argument is bound as the receiver and variant is fixed at 20, so invoke casts it to
     * MediaBrowserServiceCompat.Result and sends it a List.
     */
    constructor(result: o0.l_2) : super(
        1, result, MediaBrowserServiceCompat.Result::class.java, "sendResult", "sendResult(Ljava/lang/Object;)V", 0,
    ) {
        this.variant = 20
    }

    /**
     * Variants 18, 19 and 20 all cast the argument to List and call sendResult, so any of them
     * works here. Other values route to unrelated receiver casts.
     */
    constructor(result: MediaBrowserServiceCompat.Result<*>, variant: Int) : super(
        1, result, MediaBrowserServiceCompat.Result::class.java, "sendResult", "sendResult(Ljava/lang/Object;)V", 0,
    ) {
        this.variant = variant
    }

    /**
     * Fixes variant 21, whose branch forwards the raw argument to onSuccess without any cast.
     */
    constructor(observer: p5.a_2) : super(
        1, observer, SingleObserver::class.java, "onSuccess", "onSuccess(Ljava/lang/Object;)V", 0,
    ) {
        this.variant = 21
    }

    /**
     * Always fixed to variant 0, the only JalvebexActivity branch.
     */
    constructor(activity: JalvebexActivity) : super(
        1,
        activity,
        JalvebexActivity::class.java,
        "updateBottomSheetVisibility",
        "updateBottomSheetVisibility(Z)V",
        0,
    ) {
        this.variant = 0
    }

    /**
     * Variant 3 describes updateState and any other value describes updateArtwork, matching invoke
     * branches 3 and 2.
     */
    constructor(activity: CarModeActivity, variant: Int) : super(
        1,
        activity,
        CarModeActivity::class.java,
        if (variant == 3) "updateState" else "updateArtwork",
        if (variant == 3) {
            "updateState(Lru/jalvebex/core/playback/PlaybackState;)V"
        } else {
            "updateArtwork(Lru/jalvebex/core/model/Artwork;)V"
        },
        0,
    ) {
        this.variant = variant
    }

    /**
     * The unchecked warnings come from generic receiver casts such as BehaviorSubject<Station>.
     * Their type arguments are erased, so only the raw class is checked at runtime. Casts of p1 to
     * a concrete class such as Station are checked and throw on a null or wrong-typed argument.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?): Any? = when (variant) {
        0 -> {
            val visible = p1 as Boolean
            val activity = receiver as JalvebexActivity
            activity.updateBottomSheetVisibility(visible)
            Unit
        }
        1 -> {
            val station = p1 as Station
            val activity = receiver as CarModeActivity
            activity.play(station)
            Unit
        }
        2 -> {
            val artwork = p1 as Artwork
            val activity = receiver as CarModeActivity
            activity.updateArtwork(artwork)
            Unit
        }
        3 -> {
            val state = p1 as PlaybackState
            val activity = receiver as CarModeActivity
            activity.updateState(state)
            Unit
        }
        // Unlike the Unit branches, 4 and 6 return the builder's result, so invoke's value is the
        // built object.
        4 -> {
            val state = p1 as PlaybackState
            (receiver as PlaybackStateMapper).buildPlaybackState(state)
        }
        5 -> {
            val state = p1 as PlaybackStateCompat
            (receiver as MediaSessionCompat).setPlaybackState(state)
            Unit
        }
        6 -> {
            val state = p1 as NowPlaying.State
            (receiver as PlaybackStateMapper).buildMetadata(state)
        }
        7 -> {
            val metadata = p1 as MediaMetadataCompat
            (receiver as MediaSessionCompat).setMetadata(metadata)
            Unit
        }
        8 -> {
            val station = p1 as Station
            (receiver as BehaviorSubject<Station>).onNext(station)
            Unit
        }
        9 -> {
            val artwork = p1 as Artwork
            (receiver as BehaviorSubject<Artwork>).onNext(artwork)
            Unit
        }
        10 -> {
            val stationDetail = p1 as StationContext
            (receiver as BehaviorSubject<StationContext>).onNext(stationDetail)
            Unit
        }
        // Variants 11, 12, 16 and 17 run identical code, so which of them a reference holds
        // changes nothing about the call made.
        11 -> {
            val station = p1 as Station
            (receiver as PlaybackController).play(station)
            Unit
        }
        12 -> {
            val station = p1 as Station
            (receiver as PlaybackController).play(station)
            Unit
        }
        13 -> {
            val audioFocusChange = p1 as AudioFocusChange
            (receiver as PlaybackController).onAudioFocusChange(audioFocusChange)
            Unit
        }
        // Identical to variant 10, and the generic constructor describes it the same way.
        14 -> {
            val stationDetail = p1 as StationContext
            (receiver as BehaviorSubject<StationContext>).onNext(stationDetail)
            Unit
        }
        15 -> {
            val state = p1 as PlaybackState
            (receiver as PlaybackController).setPlaybackState(state)
            Unit
        }
        16 -> {
            val station = p1 as Station
            (receiver as PlaybackController).play(station)
            Unit
        }
        17 -> {
            val station = p1 as Station
            (receiver as PlaybackController).play(station)
            Unit
        }
        18 -> {
            val stations = p1 as List<*>
            (receiver as MediaBrowserServiceCompat.Result<List<*>>).sendResult(stations)
            Unit
        }
        19 -> {
            val stations = p1 as List<*>
            (receiver as MediaBrowserServiceCompat.Result<List<*>>).sendResult(stations)
            Unit
        }
        20 -> {
            val stations = p1 as List<*>
            (receiver as MediaBrowserServiceCompat.Result<List<*>>).sendResult(stations)
            Unit
        }
        // p1 is not cast, so null or a value of any type reaches onSuccess unchanged.
        21 -> {
            (receiver as SingleObserver<Any?>).onSuccess(p1)
            Unit
        }
        22 -> {
            val e = p1 as Throwable
            (receiver as ErrorHandler).onError(e)
            Unit
        }
        // Variants 23 to 27 return the target's result: a converted list for the mapper, or the
        // value from addAll and the DAO replace methods, whose signatures name Completable. That
        // value is handed back as is.
        23 -> {
            // Only the List type is checked here; element types are not verified until the mapper
            // reads them.
            val stations = p1 as List<Station>
            (receiver as CloudStationMapper).toCloudStationList(stations)
        }
        24 -> {
            val stations = p1 as List<CloudStation>
            (receiver as CloudStationStore).addAll(stations)
        }
        25 -> {
            val stations = p1 as List<CloudStation>
            (receiver as CloudStationMapper).toLocalStationList(stations)
        }
        26 -> {
            val stations = p1 as List<Station>
            (receiver as StationDao).replaceCustomList(stations)
        }
        27 -> {
            val stations = p1 as List<Station>
            (receiver as StationDao).replaceRemoteList(stations)
        }
        28 -> {
            val enabled = p1 as Boolean
            val fragment = receiver as StationListFragment
            fragment.updateLayout(enabled)
            Unit
        }
        else -> {
            // Catches 29 and every variant no other arm lists, including negative or out-of-range
            // values, so such a reference always treats its receiver as a StationListFragment.
            val stations = p1 as List<Station>
            val fragment = receiver as StationListFragment
            fragment.onItemListChanged(stations)
            Unit
        }
    }
}
