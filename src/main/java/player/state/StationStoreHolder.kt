package player.state

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import app.db2.Station
import app.playback.PlaybackController
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject

/**
 * The now-playing store: the station the controller plays, its track info and its cover, for the
 * screens, the widget and the service.
 */
class StationStoreHolder(private val context: Context, controller: PlaybackController) {

    val currentStation: BehaviorSubject<Station> = controller.currentStation

    val loadingState: BehaviorSubject<TrackMeta> = controller.loadingState

    // The cover of the playing track, else the station's logo, once loaded.
    val artwork: BehaviorSubject<Artwork> = BehaviorSubject.createDefault(Artwork.EMPTY)

    init {
        // Lives as long as the store, a single of the app.
        Observable.combineLatest(currentStation, loadingState) { station, meta -> meta.coverUrl.ifEmpty { station.logo.orEmpty() } }
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(::loadArtwork)
    }

    // Emits once a station has been played.
    fun observeState(): Observable<PlayerState> =
        Observable.combineLatest(currentStation, loadingState, artwork, ::PlayerState)

    private fun loadArtwork(url: String) {
        artwork.onNext(Artwork.EMPTY)
        if (url.isEmpty()) return
        Glide.with(context).asBitmap().load(url).into(object : CustomTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                // A late result for an earlier track is dropped.
                val current = loadingState.value?.coverUrl?.ifEmpty { currentStation.value?.logo.orEmpty() }
                if (current == url) artwork.onNext(Artwork(resource))
            }

            override fun onLoadCleared(placeholder: Drawable?) = Unit
        })
    }
}
