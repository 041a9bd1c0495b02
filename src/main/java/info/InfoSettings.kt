package info

import androidx.lifecycle.ViewModel
import app.info.CurrentInfo
import app.player2.StationJsonParser
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import jalvebex.ui.AppEnvironment
import okhttp3.OkHttpClient

/**
 * The now-playing sheet's view model: the playing station's current track and track history
 * (jalvebex_current.json, loaded by StationFetchTask with this as its loader).
 */
class InfoSettings(
    val settings: AppEnvironment,
    val client: OkHttpClient,
    val parser: StationJsonParser
) : ViewModel() {

    // The fetch of the current station's info; cleared when the station or its track changes.
    val disposables = CompositeDisposable()

    val infoSubject: BehaviorSubject<CurrentInfo> = BehaviorSubject.createDefault(CurrentInfo.DEFAULT)

    val updates: Observable<CurrentInfo> = infoSubject.hide()

    override fun onCleared() {
        disposables.dispose()
    }
}
