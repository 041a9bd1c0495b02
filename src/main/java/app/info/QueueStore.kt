package app.info

import androidx.lifecycle.ViewModel
import app.db2.Station
import app.db2.StationRepository
import app.secureprefs.SecurePreferences
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.BehaviorSubject

/**
 * The station list's view model, shared by the list and the search field through the activity's
 * view model store: a non-empty search term shows the matching stations, an empty one the whole
 * list or, with SHOW_FAVORITES_ONLY, the favourites in their sort order. The queries run on the
 * io scheduler; the list arrives on that thread.
 */
class QueueStore(val repository: StationRepository, val preferences: SecurePreferences) : ViewModel() {

    /** The search term as typed. */
    val query: BehaviorSubject<String> = BehaviorSubject.createDefault("")

    /** The stations to show now. */
    val items: BehaviorSubject<List<Station>> = BehaviorSubject.create()

    private val disposables = CompositeDisposable()

    init {
        val stations = query.distinctUntilChanged().switchMap { term ->
            if (term.isNotEmpty()) {
                repository.searchStations(term).subscribeOn(Schedulers.io())
            } else {
                preferences.observeBoolean("SHOW_FAVORITES_ONLY", false).switchMap { favoritesOnly ->
                    selectStations(favoritesOnly).subscribeOn(Schedulers.io())
                }
            }
        }
        disposables.add(stations.subscribe(items::onNext) { error -> error.printStackTrace() })
    }

    fun search(term: String) = query.onNext(term)

    fun selectStations(favoritesOnly: Boolean): Observable<List<Station>> =
        if (favoritesOnly) repository.observeFavorites() else repository.dao.getStations()

    override fun onCleared() {
        disposables.dispose()
    }
}
