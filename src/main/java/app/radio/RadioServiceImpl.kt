package app.radio

import app.db2.Station
import io.reactivex.rxjava3.core.Observable
import player.state.Artwork
import player.state.StationStoreHolder
import player.state.TrackMeta

/**
 * What the car screen shows, read from the now-playing store: the playing station, its track info
 * and its cover.
 */
class RadioServiceImpl(store: StationStoreHolder) {
    val stations: Observable<Station> = store.currentStation.hide()
    val metadata: Observable<TrackMeta> = store.loadingState.hide()
    val status: Observable<Artwork> = store.artwork.hide()
}
