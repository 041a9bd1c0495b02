/*
 * Runs TV station search. In onCreate the fragment registers itself with leanback's search screen
 * as both result provider and click listener. Each text change or submit cancels the previous
 * search and queries the repository on the io scheduler. Results are delivered on the main thread
 * into a single row of station cards. Clicking a station card starts its playback.
 */
package unnamed

import android.os.Bundle
import androidx.leanback.app.SearchSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.ObjectAdapter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import app.db2.Station
import app.db2.StationRepository2
import app.playback.PlaybackCallback
import errors.ErrorHandler
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.kotlin.plusAssign
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers
import org.koin.android.ext.android.inject
import ru.jalvebex.R
import ui.presenter.MixedCardPresenter

/**
 * TV station search: each query searches the station repository, the matches show as one row of
 * station cards, and choosing one plays it.
 */
class TelevisionSearchFragment : SearchSupportFragment(), SearchSupportFragment.SearchResultProvider,
    OnItemViewClickedListener {

    /**
     * Each of these is resolved from Koin on first use.
     */
    private val stationRepository: StationRepository2 by inject()
    private val playbackCallback: PlaybackCallback by inject()
    private val errorHandler: ErrorHandler by inject()

    /**
     * rowsAdapter holds at most one ListRow, and that row wraps stationsAdapter. Replacing the
     * stations' items refreshes the cards without rebuilding the row.
     */
    private val rowsAdapter = ArrayObjectAdapter(ListRowPresenter())
    private val stationsAdapter = ArrayObjectAdapter(MixedCardPresenter(1))
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setSearchResultProvider(this)
        setOnItemViewClickedListener(this)
    }

    override fun getResultsAdapter(): ObjectAdapter = rowsAdapter

    override fun onQueryTextChange(newQuery: String): Boolean {
        search(newQuery)
        return true
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        search(query)
        return true
    }

    // A newer query replaces the running search; an empty one clears the results.
    private fun search(query: String) {
        // clear disposes the earlier subscription, so a slow result for an old query cannot
        // overwrite a newer one. Unlike dispose, it leaves the composite usable for the next
        // search.
        disposables.clear()
        if (query.isBlank()) {
            rowsAdapter.clear()
            return
        }
        disposables += stationRepository.search(query)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = errorHandler::onError, onNext = { stations ->
                stationsAdapter.setItems(stations, null)
                if (stations.isEmpty()) {
                    // With no matches the row and its header are removed. A row is added only
                    // while rowsAdapter is empty, so typing "ro" and then "roc" keeps one row and
                    // just swaps its cards.
                    rowsAdapter.clear()
                } else if (rowsAdapter.size() == 0) {
                    rowsAdapter.add(ListRow(HeaderItem(getString(R.string.browse_title)), stationsAdapter))
                }
            })
    }

    override fun onItemClicked(
        itemViewHolder: Presenter.ViewHolder?,
        item: Any?,
        rowViewHolder: RowPresenter.ViewHolder?,
        row: Row?,
    ) {
        // Clicks on anything other than a Station are ignored.
        if (item is Station) {
            playbackCallback.play(item)
        }
    }

    override fun onDestroy() {
        // Cancels a search still in flight, so no result reaches the adapters of a destroyed
        // fragment.
        disposables.clear()
        super.onDestroy()
    }
}
