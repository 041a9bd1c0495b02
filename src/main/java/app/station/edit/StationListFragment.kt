/*
 * Shows the station library as a RecyclerView grid whose span count comes from stored preferences
 * and the screen shape, and keeps it in step with several Rx streams subscribed in onViewCreated.
 * Queue items combined with the current station key rebuild the adapter rows. Preference streams
 * switch between grid and list rows and turn favourites-only drag sorting on or off. Sync status
 * drives the pull-to-refresh spinner, and a refresh checks connectivity before starting
 * SyncService, offering a retry snackbar when offline. The parent fragment's app bar gates
 * pull-to-refresh by its offset; its listener is added when the view is created and removed when
 * the view is destroyed.
 */
package app.station.edit

import android.content.res.Configuration
import android.net.ConnectivityManager
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import home.doOnApplyWindowInsets
import com.google.android.material.appbar.AppBarLayout
import androidx.recyclerview.widget.ItemTouchHelper
import com.google.android.material.snackbar.Snackbar
import androidx.core.os.bundleOf
import app.secureprefs.SecurePreferences
import androidx.core.content.ContextCompat
import app.player2.ModeType
import grid.StationSpanSizeLookup
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.BiFunction
import io.reactivex.rxjava3.kotlin.Observables
import io.reactivex.rxjava3.subjects.BehaviorSubject
import app.station.edit.PlayerMode.SIMPLE as MainAppBarOption
import app.player2.ItemAnimationResetter
import app.player2.StationUtils
import kotlin.math.roundToInt
import app.info.QueueStore
import ru.jalvebex.core.sync.SyncService
import ru.jalvebex.ui.widget.RecyclerView
import sync.di.SettingsStore
import app.db2.Station
import app.station2.StationAdapter
import player.state.StationStoreHolder
import home.ViewUtils
import app.db2.StationRepository as LibraryRepository
import ru.jalvebex.core.db.StationDao as DataSource
import app.playback.PlaybackCallback
import org.koin.androidx.viewmodel.ext.android.activityViewModel
import ru.jalvebex.R
import sync.di.SyncStatus

class StationListFragment : BaseFragment(R.layout.fragment_station_list), AppBarLayout.OnOffsetChangedListener {

    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyView: TextView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    /**
     * Nullable, so callbacks that run while it is unset return early instead of failing.
     */
    private var adapter: StationAdapter? = null

    private val preferences: SecurePreferences by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { inject() }
    private val stationStore: StationStoreHolder by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { inject() }
    private val viewModel: QueueStore by activityViewModel()
    private val repository: LibraryRepository by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { inject() }
    private val dataSource: DataSource by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { inject() }
    private val settingsStore: SettingsStore by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { inject() }

    private val queueStore: QueueStore by activityViewModel()
    /**
     * NONE skips locking, so first access must come from a single thread; here that is the main
     * thread, in onViewCreated and onFavoritesOnlyChanged.
     */
    private val itemTouchCallback: ItemAnimationResetter by lazy(LazyThreadSafetyMode.NONE) { inject() }
    private val itemTouchHelper: ItemTouchHelper by lazy(LazyThreadSafetyMode.NONE) { inject() }

    /**
     * Both subjects start with a value, so combineLatest below can emit as soon as the query does,
     * without waiting for them.
     */
    private val filterFlow: BehaviorSubject<ModeType> = BehaviorSubject.createDefault(ModeType.NONE)
    private val sortFlow: BehaviorSubject<Int> = BehaviorSubject.createDefault(0)

    /**
     * The app bar belongs to the parent fragment and outlives this view, so the listener added in
     * onViewCreated has to come off here or it would keep calling into the old swipeRefreshLayout.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        mainActivity.getMainAppBarLayout().removeOnOffsetChangedListener(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        emptyView = view.findViewById(R.id.emptyView)
        swipeRefreshLayout = view.findViewById(R.id.swipeToRefresh)
        swipeRefreshLayout.apply {
            val typedValue = TypedValue()
            // Resolves colorOnSurface from the current theme; typedValue.data then holds the
            // colour integer used for the spinner.
            context.theme.resolveAttribute(R.attr.colorOnSurface, typedValue, true)
            setColorSchemeColors(typedValue.data)
            setOnRefreshListener { checkConnectionAndRetry() }
        }

        adapter = StationAdapter(this)
        itemTouchCallback.adapter = adapter

        recyclerView = view.findViewById(R.id.recyclerView)
        recyclerView.apply {
            setEmptyView(this@StationListFragment.emptyView)
            setHasFixedSize(true)
            val spanSizeLookup = StationSpanSizeLookup(this)
            val layoutManager = run {
                val fragmentResources = this@StationListFragment.resources
                val orientation = fragmentResources.configuration.orientation
                val defaultSpanCount = fragmentResources.getInteger(R.integer.span_count).toString()
                // The count is stored as a string; a stored "1" or "0" is raised to 2 on the next
                // line, so portrait always gets at least two columns.
                var spanCount = preferences.getStringOrDefault("SPAN_COUNT", defaultSpanCount).toInt()
                if (spanCount < 2) spanCount = 2
                val calcSpanCount = if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // Without a stored landscape value the span count follows the screen's aspect ratio
                    val landSpanCount =
                        preferences.getStringOrDefault("SPAN_COUNT_LANDSCAPE", "").takeIf(String::isNotEmpty)?.toInt()
                            ?.coerceAtLeast(2)
                            ?: run {
                                // With no stored landscape value, the portrait count is scaled by
                                // width/height and rounded to the nearest whole number, e.g. 3 ×
                                // 1920/1080 ≈ 5.33. Only a stored landscape value is raised to at
                                // least 2.
                                val ratio =
                                    fragmentResources.displayMetrics.run { widthPixels.toFloat() / heightPixels }
                                spanCount.run { (this * ratio).roundToInt() }
                            }
                    landSpanCount
                } else spanCount

                // The lookup built from this RecyclerView decides how many columns each row takes;
                // onListModeChanged clears its cache when the row type changes.
                GridLayoutManager(context, calcSpanCount).apply {
                    this.spanSizeLookup = spanSizeLookup
                }
            }
            this.layoutManager = layoutManager
            // Without change animations, rows rebound in place, such as a moved highlight, are
            // redrawn without a cross-fade.
            this.itemAnimator = DefaultItemAnimator().apply { supportsChangeAnimations = false }
            adapter = this@StationListFragment.adapter
        }

        // Emits whenever the filter, sort or query changes. Because the two subjects are seeded,
        // the first emission comes with the first query value.
        disposables.add(
            Observables.combineLatest(filterFlow, sortFlow, viewModel.query)
                .subscribe(::onStationsLoaded)
        )

        disposables.add(
            settingsStore.changes.distinctUntilChanged().distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread()).subscribe(::onSettingsChanged)
        )

        // false, the default, means list rows until the stored flag says grid.
        preferences.observeBoolean("GRID_VIEW", false)
            .observeOn(AndroidSchedulers.mainThread()).subscribe(::onListModeChanged)
            .also(disposables::add)

        // Rows are rebuilt when either the queue items or the current station key changes.
        // startWithItem lets the list appear before any current station is known, and the trailing
        // distinctUntilChanged drops a repeated key.
        Observable.combineLatest(
            queueStore.items.hide(),
            stationStore.currentStation.distinctUntilChanged()
                .map { it.key }
                .startWithItem("")
                .distinctUntilChanged(),
            BiFunction { stations: List<Station>, stationKey: String ->
                stations to stationKey
            })
            .observeOn(AndroidSchedulers.mainThread()).subscribe(::onStationsUpdated)
            .also(disposables::add)

        preferences.observeBoolean("SHOW_FAVORITES_ONLY", false)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(::onFavoritesOnlyChanged)
            .also(disposables::add)

        mainActivity.getMainAppBarLayout().addOnOffsetChangedListener(this)
        val activity = requireActivity()
        // With the MainAppBarOption setting on, the parent's shadow view is used; otherwise the
        // shadow is looked up in the activity, which must contain one or the non-null assertion
        // throws.
        val bottomAnchor = (StationUtils.getBooleanSetting(preferences, MainAppBarOption)).run {
            if (this) mainActivity.mainAppBarShadow else ViewUtils.findAppBarShadow(activity)!!
        }
        recyclerView.addOnScrollListener(ShadowScrollListener(bottomAnchor, 0))

        doOnApplyWindowInsets(view) { _, rootInsets, initialPadding ->
            val bottomInset = rootInsets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom
            // The bottom padding becomes the initial bottom padding plus the system-bar inset,
            // e.g. 8 + 48 = 56 px, so the last row can scroll clear of the navigation bar.
            recyclerView.updatePadding(bottom = initialPadding.bottom + bottomInset)
        }
    }

    override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        // verticalOffset is 0 only while the app bar is fully expanded, so a pull refreshes only
        // then and does not compete with collapsing the bar.
        swipeRefreshLayout.isEnabled = verticalOffset == 0
    }

    /**
     * requireParentFragment throws when there is no parent fragment, and the cast throws when the
     * parent is not a MainFragment.
     */
    val mainActivity: MainFragment
        get() = requireParentFragment() as MainFragment

    /** The stations shown now, as the view model gave them (the rows are built from these). */
    private var items: List<Station> = emptyList()

    private val playback: PlaybackCallback by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { inject() }

    /** Grid (expanded rows, one span each) or list (compact rows across the whole width). */
    private fun onListModeChanged(gridMode: Boolean) {
        val adapter = adapter ?: return
        adapter.viewType = if (gridMode) 1 else 0
        (recyclerView.layoutManager as? GridLayoutManager)?.spanSizeLookup?.invalidateSpanIndexCache()
        adapter.notifyDataSetChanged()
    }

    /** The spinner runs while a station sync is in progress. */
    private fun onSettingsChanged(settings: Any) {
        // Any value other than IN_PROGRESS stops the spinner.
        swipeRefreshLayout.isRefreshing = settings == SyncStatus.IN_PROGRESS
    }

    /** Only the favourites list can be sorted by dragging; the empty text says which list it is. */
    private fun onFavoritesOnlyChanged(favoritesOnly: Boolean) {
        emptyView.setText(if (favoritesOnly) R.string.empty_favorites else R.string.empty_stations)
        // Passing null detaches the helper, so outside the favourites list rows cannot be dragged.
        itemTouchHelper.attachToRecyclerView(if (favoritesOnly) recyclerView else null)
    }

    /** Builds the rows: the current station's row is highlighted. */
    private fun onStationsUpdated(data: Pair<List<Station>, String>) {
        val (stations, currentKey) = data
        // Stored before the adapter check, so showStationMenu and scrollToStation can map a row
        // back to its full Station by key.
        items = stations
        val adapter = adapter ?: return
        adapter.stations = stations.map { station ->
            app.station2.Station(station.key, station.name, station.logo, station.url, station.key == currentKey, false)
        }
        adapter.notifyDataSetChanged()
    }

    /** A new search term starts the list from its top. */
    private fun onStationsLoaded(data: Triple<ModeType, Int, String>) {
        // The triple's values are not read; only the fact that one of them changed matters.
        recyclerView.scrollToPosition(0)
    }

    fun showStationMenu(index: Int) {
        // index must be a valid position in adapter.stations, or get throws; a null adapter or
        // list returns quietly.
        val station = adapter?.stations?.get(index) ?: return
        StationMenuFragment().apply {
            // isFavorite comes from the Station in items with the same key, and is false when none
            // matches; null name, logo and subtitle become empty strings.
            arguments = bundleOf(
                "arguments" to StationMenuArguments(
                    key = station.key,
                    title = station.name ?: "",
                    imageUrl = station.logo ?: "",
                    subtitle = station.subtitle ?: "",
                    isFavorite = items.firstOrNull { it.key == station.key }?.favorite ?: false,
                )
            )
        }.show(childFragmentManager, "StationMenuFragment")
    }

    fun scrollToStation(index: Int) {
        // The row is captured now and searched for again inside the post, because the adapter's
        // list may have been replaced in between.
        val station = adapter?.stations?.get(index) ?: return
        // A tap on a row plays its station.
        items.firstOrNull { it.key == station.key }?.let { playback.play(it) }
        // post runs after pending layout. A row that is laid out gets focus; otherwise
        // findViewHolderForAdapterPosition returns null and the list smooth-scrolls to it.
        recyclerView.post {
            val position = adapter?.stations?.indexOfFirst { it == station } ?: return@post
            // A station no longer in the list is not scrolled to.
            if (position == -1)
                return@post
            recyclerView.findViewHolderForAdapterPosition(position)
                ?.apply { itemView.requestFocus() }
                ?: run { recyclerView.smoothScrollToPosition(position) }
        }
    }

    fun checkConnectionAndRetry() {
        // Without a context, for example when the fragment is detached, nothing is checked.
        val context = context ?: return
        // A missing connectivity service does not block the sync
        val isConnected = try {
            val manager = ContextCompat.getSystemService(context, ConnectivityManager::class.java)
            manager == null || manager.activeNetworkInfo?.isConnectedOrConnecting == true
        } catch (t: RuntimeException) {
            false
        }
        if (isConnected) {
            // The spinner keeps running; onSettingsChanged turns it off once a status other than
            // IN_PROGRESS arrives.
            SyncService.start(context, true)
            return
        }
        // With no view there is nothing to update. Otherwise the spinner started by the pull is
        // stopped, and the snackbar's retry action runs this same check again.
        if (view == null) return
        swipeRefreshLayout.isRefreshing = false
        Snackbar.make(requireView(), R.string.no_connection, Snackbar.LENGTH_LONG).run {
            setAction(R.string.menu_retry) { checkConnectionAndRetry() }
            show()
        }
    }
}
