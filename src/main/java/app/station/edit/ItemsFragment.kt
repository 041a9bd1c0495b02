/*
 * Shows stations as cards in a grid whose column count is worked out from the window width in
 * onCreate. onCreate also builds the card adapter and holds back the entrance transition.
 * onViewCreated then subscribes to the repository's station stream on an IO thread and delivers
 * results on the main thread to a FavoritesLambda built around this fragment. setStations fills
 * the adapter and releases the transition, and the subscription kept in disposables is cleared
 * together with the view.
 */
package app.station.edit

import android.graphics.Point
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.leanback.app.VerticalGridSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.leanback.widget.VerticalGridPresenter
import app.db2.Station
import app.db2.StationRepository2
import app.secureprefs.DensityHolder
import ui.presenter.MixedCardPresenter
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.kotlin.plusAssign
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers
import org.koin.android.ext.android.inject
import ru.jalvebex.R

/**
 * Grid of all stations. Clicking a station plays it through the parent MainBrowseFragment.
 */
class ItemsFragment : VerticalGridSupportFragment(), OnItemViewClickedListener {
    /**
     * Set in onCreate, so items are only replaced once onCreate has run.
     */
    private var stationsAdapter: ArrayObjectAdapter? = null
    private val disposables = CompositeDisposable()
    private val stationRepository: StationRepository2 by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        title = getString(R.string.browse_title)

        val context = requireActivity()
        // API 30 and later read the current window bounds; older versions fall back to the
        // deprecated display size.
        val screenWidth = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            context.windowManager.currentWindowMetrics.bounds.width()
        } else {
            val size = Point()
            @Suppress("DEPRECATION")
            context.windowManager.defaultDisplay.getSize(size)
            size.x
        }

        val columns = VerticalGridPresenter()
        // One column per 176dp, the width in pixels rounded half away from zero
        val columnWidth = 176.0f * DensityHolder.density
        // Integer division drops the remainder: at density 2.0 a column is 352.5, rounded to 352
        // px, so a 1920 px wide screen gets 5 columns.
        val columnCount = screenWidth / (if (columnWidth >= 0.0f) columnWidth + 0.5f else columnWidth - 0.5f).toInt()
        columns.numberOfColumns = columnCount

        gridPresenter = columns
        setOnItemViewClickedListener(this@ItemsFragment)

        val adapter = ArrayObjectAdapter(MixedCardPresenter(1))
        stationsAdapter = adapter
        this.adapter = adapter

        prepareEntranceTransition()
    }

    override fun onItemClicked(
        itemViewHolder: Presenter.ViewHolder?,
        item: Any?,
        rowViewHolder: RowPresenter.ViewHolder?,
        row: Row?,
    ) {
        // Other item types are ignored, and so is a click when the parent is not a
        // MainBrowseFragment.
        if (item is Station) {
            (parentFragment as? MainBrowseFragment)?.prepareAndPlay(item)
        }
    }

    fun setStations(list: List<Station>) {
        // A null diff callback replaces the whole list at once.
        stationsAdapter?.setItems(list, null)
        // The grid was held back in onCreate (prepareEntranceTransition) until its data came.
        startEntranceTransition()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // clear, unlike dispose, leaves the container usable for the subscription that a recreated
        // view adds.
        disposables.clear()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val stations = stationRepository.observeStations()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
        // Errors are dropped and end the subscription.
        val successAction = FavoritesLambda(this@ItemsFragment)
        val disposable = stations.subscribeBy(
            onError = {},
            onNext = successAction,
        )

        disposables += disposable
    }
}
