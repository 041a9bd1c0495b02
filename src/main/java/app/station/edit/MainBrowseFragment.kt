/*
 * Hosts the playback controls and a favourites row in one playback fragment, with a station grid
 * (ItemsFragment) added as a child fragment. onCreate builds the PlayerSettingsRow and the rows
 * adapter. Later, setFavoriteList adds or drops the favourites row in that adapter, fed by a
 * repository subscription made in onViewCreated. Clicks on a station, here or in the child grid,
 * end in prepareAndPlay, which starts playback through playbackCallback and brings up the controls
 * overlay.
 */
package app.station.edit

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.leanback.app.PlaybackSupportFragment
import androidx.leanback.app.PlaybackSupportFragmentGlueHost
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ClassPresenterSelector
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.leanback.widget.PlaybackControlsRow
import androidx.leanback.widget.PlaybackControlsRowPresenter
import androidx.leanback.widget.ListRowPresenter as LinkRowPresenter
import app.db2.Station
import app.player2.PlayerSettingsRow
import app.db2.StationRepository2
import errors.ErrorHandler
import app.playback.PlaybackCallback
import app.secureprefs.SecurePreferences
import ui.presenter.MixedCardPresenter
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.kotlin.plusAssign
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers
import org.koin.android.ext.android.inject
import player.state.StationStoreHolder
import ru.jalvebex.R

class MainBrowseFragment : PlaybackSupportFragment(), OnItemViewClickedListener {
    /**
     * Card adapter behind the favourites row; it outlives the row, and a new AdapterLinkItem wraps
     * it whenever favourites come back.
     */
    private var favoritesAdapter: ArrayObjectAdapter? = null
    private var rowsAdapter: ArrayObjectAdapter? = null
    private var mediaController: PlayerSettingsRow? = null
    private val disposables = CompositeDisposable()

    private val settings: SecurePreferences by inject()

    private val stationRepository: StationRepository2 by inject()

    private val errorHandler: ErrorHandler by inject()

    private val playbackCallback: PlaybackCallback by inject()

    private val stationStore: StationStoreHolder by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        backgroundType = PlaybackSupportFragment.BG_DARK

        val settingsController = PlayerSettingsRow(
            requireActivity(),
            settings,
            errorHandler,
            stationRepository,
            stationStore,
            playbackCallback,
        )
        settingsController.host = PlaybackSupportFragmentGlueHost(this@MainBrowseFragment)
        mediaController = settingsController

        // Each row class needs a presenter registered here. Only PlaybackControlsRow and AdapterLinkItem rows
        // have one.
        val adapter = ArrayObjectAdapter(
            ClassPresenterSelector().apply {
                // The controls row is drawn without a description presenter.
                addClassPresenter(PlaybackControlsRow::class.java, PlaybackControlsRowPresenter(null))
                addClassPresenter(AdapterLinkItem::class.java, LinkRowPresenter())
            }
        )
        rowsAdapter = adapter
        this.adapter = adapter

        // Created here, but wrapped in a row only when setFavoriteList gets a non-empty list.
        favoritesAdapter = ArrayObjectAdapter(MixedCardPresenter(1))
        setOnItemViewClickedListener(this@MainBrowseFragment)

        // The overlay stays up until it is hidden explicitly, instead of fading after inactivity.
        isControlsOverlayAutoHideEnabled = false
    }

    override fun onItemClicked(
        itemViewHolder: Presenter.ViewHolder?,
        item: Any?,
        rowViewHolder: RowPresenter.ViewHolder?,
        row: Row?,
    ) {
        if (item is Station) {
            prepareAndPlay(item)
        }
    }

    /**
     * Shared entry point for clicks in this fragment and in the child ItemsFragment; the overlay
     * is shown, with animation, only when it is hidden.
     */
    fun prepareAndPlay(station: Station) {
        playbackCallback.play(station)
        if (!isControlsOverlayVisible) {
            showControlsOverlay(true)
        }
    }

    /**
     * The favourites row (index 1, after the playback row) shows [list], and is removed while the
     * list is empty.
     */
    fun setFavoriteList(list: List<Station>) {
        favoritesAdapter?.setItems(list, null)
        // Before onCreate there is no rows adapter and nothing to change.
        val playbackAdapter = rowsAdapter ?: return
        if (list.isEmpty()) {
            // With only the playback row present this removes nothing, because the removed count
            // is capped at size minus position. Example: one row and a three-station list adds the
            // row (size 2); a later five-station list only updates the cards; an empty list then
            // removes index 1.
            playbackAdapter.removeItems(1, 1)
        } else if (playbackAdapter.size() < 2) {
            // Added only when missing, so repeated non-empty lists do not stack rows.
            playbackAdapter.add(AdapterLinkItem(favoritesAdapter!!))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // If the base class returns a view that is not a ViewGroup, the browse layout is not
        // added.
        if (view is ViewGroup) {
            val contentView = inflater.inflate(R.layout.browse_category, view, false)
            // Index 0 makes the browse layout the first child, drawn beneath the playback views.
            view.addView(contentView, 0)
        }
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The favorites subscription made in onViewCreated ends with its view.
        disposables.clear()
    }

    /**
     * Called by the base class on user interaction; here it always shows the overlay, then posts
     * follow-up work to run after the current message.
     */
    override fun tickle() {
        showControlsOverlay(true)
        view?.post(FragmentRunnable(this@MainBrowseFragment, 0))
    }

    override fun hideControlsOverlay(runAnimation: Boolean) {
        super.hideControlsOverlay(runAnimation)
        // Runs after this call returns, once the base class has begun hiding the overlay.
        view?.let { root ->
            root.post(ViewRunnable(root, 0))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // After a restore the child fragment manager brings ItemsFragment back by itself, so
        // adding it again would stack a second grid.
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction()
                .add(R.id.sidebar_fragment, ItemsFragment())
                .commit()

            view.post(FragmentRunnable(this@MainBrowseFragment, 1))
        }

        // Subscribed on every view creation, including after a restore, and cleared in
        // onDestroyView.
        val observable = stationRepository.observeFavorites()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

        val onSuccess = FavoritesLambda(this@MainBrowseFragment)
        val onError = FavoritesLambda(errorHandler, 3)
        val disposable = observable.subscribeBy(
            onError = onError,
            onNext = onSuccess,
        )

        disposables += disposable
    }

    companion object {
        const val DEFAULT_PAGE: Int = 0
    }
}
