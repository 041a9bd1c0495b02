package app.playback

import app.db2.Station
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject

/**
 * Playback commands and state, as the screens, the widget, the media session and the service use
 * them. PlaybackController implements it.
 */
interface PlaybackCallback {
    // The station last asked to play.
    val currentStation: BehaviorSubject<Station>
    fun play()
    fun play(station: Station)
    fun playFromMediaId(station: Station?, mediaId: String)
    fun playFromSearch(query: String)
    fun pause()
    fun stop()
    fun toggle()
    fun toggle(mediaId: String)
    fun skipToNext()
    fun skipToPrevious()
    fun setVolume(vol: Float)
    fun observePlaybackState(): Observable<PlaybackState>
    fun observeState(): Observable<PlaybackState>
}
