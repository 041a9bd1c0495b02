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
import com.bumptech.glide.c
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.datepicker.h_2
import com.google.android.material.snackbar.Snackbar
import common.Bundles
import app.secureprefs.SecurePreferences
import compat.SystemServices
import app.player2.ModeType
import grid.StationSpanSizeLookup
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.BiFunction
import io.reactivex.rxjava3.kotlin.Observables
import io.reactivex.rxjava3.subjects.BehaviorSubject
import player.MainAppBarOption
import player.PlayerHolder
import app.player2.StationUtils
import player.state.PlayerController
import app.info.QueueStore
import ru.jalvebex.core.sync.SyncService
import ru.jalvebex.ui.widget.RecyclerView
import sync.di.SettingsStore
import app.station2.Station
import stationlist.StationAdapter
import player.state.StationStoreHolder
import viewmodel.StationsViewModel
import views.ViewUtils

/**
 * Station list screen. Pull-to-refresh is allowed only while the parent app bar is at offset 0.
 */
internal class StationListFragment : BaseFragment(R.layout.fragment_station_list), AppBarLayout.OnOffsetChangedListener {

    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyView: TextView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private var adapter: StationAdapter? = null

    private val preferences: SecurePreferences by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { inject() }
    private val stationStore: StationStoreHolder by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { inject() }
    private val viewModel: StationsViewModel by lazy { inject() }
    private val repository: LibraryRepository by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { inject() }
    private val dataSource: DataSource by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { inject() }
    private val settingsStore: SettingsStore by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { inject() }

    private val queueStore: QueueStore by lazy(LazyThreadSafetyMode.NONE) { inject() }
    private val playerHolder: PlayerHolder by lazy(LazyThreadSafetyMode.NONE) { inject() }
    private val sessionHolder: SessionHolder by lazy(LazyThreadSafetyMode.NONE) { inject() }

    private val filterFlow: BehaviorSubject<ModeType> = BehaviorSubject.createDefault(ModeType.NONE)
    private val sortFlow: BehaviorSubject<Int> = BehaviorSubject.createDefault(0)

    /**
     * Undoes the registration made in onViewCreated. Otherwise the parent's app bar keeps calling
     * onOffsetChanged on a fragment whose swipeRefreshLayout belongs to a destroyed view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        mainActivity.mainAppBarLayout.removeOnOffsetChangedListener(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        emptyView = view.findViewById(R.id.emptyView)
        swipeRefreshLayout = view.findViewById(R.id.swipeToRefresh)
        swipeRefreshLayout.apply {
            val typedValue = TypedValue()
            // resolveRefs is true so typedValue.data holds the final colour and the spinner
            // follows the theme.
            context.theme.resolveAttribute(R.attr.colorOnSurface, typedValue, true)
            setColorSchemeColors(typedValue.data)
            setOnRefreshListener { checkConnectionAndRetry() }
        }

        adapter = StationAdapter(this)
        playerHolder.adapter = adapter

        recyclerView = view.findViewById(R.id.recyclerView)
        recyclerView.apply {
            setEmptyView(this@StationListFragment.emptyView)
            setHasFixedSize(true)
            val spanSizeLookup = StationSpanSizeLookup(this)
            val layoutManager = run {
                val fragmentResources = this@StationListFragment.resources
                val orientation = fragmentResources.configuration.orientation
                val defaultSpanCount = fragmentResources.getInteger(R.integer.span_count).toString()
                // The span count is stored as a string and never goes below 2, so a stored "1"
                // becomes 2.
                var spanCount = preferences.getString("SPAN_COUNT", defaultSpanCount).toInt()
                if (spanCount < 2) spanCount = 2
                val calcSpanCount = if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // Without a stored landscape value the span count follows the screen's aspect ratio
                    val landSpanCount =
                        preferences.getString("SPAN_COUNT_LANDSCAPE", "").takeIf(String::isNotEmpty)?.toInt()
                            ?.coerceAtLeast(2)
                            ?: run {
                                // With no stored landscape value, the portrait count is scaled by
                                // width/height and passed to PlayerController.roundToInt, e.g. 3 ×
                                // 1920/1080 ≈ 5.33. Only a stored landscape value is raised to at
                                // least 2.
                                val ratio =
                                    fragmentResources.displayMetrics.run { widthPixels.toFloat() / heightPixels }
                                spanCount.run { PlayerController.roundToInt(this * ratio) }
                            }
                    landSpanCount
                } else spanCount

                GridLayoutManager(context, calcSpanCount).apply {
                    this.spanSizeLookup = spanSizeLookup
                }
            }
            this.layoutManager = layoutManager
            // Changed items rebind in place without the cross-fade change animation.
            this.itemAnimator = DefaultItemAnimator().apply { supportsChangeAnimations = false }
            addItemDecoration(h_2())
            adapter = this@StationListFragment.adapter
        }

        // filterFlow and sortFlow start with defaults, so the first emission waits only for
        // viewModel.query.
        c.u(
            disposables,
            Observables.combineLatest(filterFlow, sortFlow, viewModel.query)
                .subscribe(::onStationsLoaded)
        )

        disposables.add(
            settingsStore.changes.distinctUntilChanged().distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread()).subscribe(::onSettingsChanged)
        )

        preferences.observeBoolean("GRID_VIEW", false)
            .observeOn(AndroidSchedulers.mainThread()).subscribe(::onListModeChanged)
            .also(disposables::add)

        // startWithItem("") lets the queue show before any current station exists. The second
        // distinctUntilChanged stops a real "" key from repeating that item.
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

        mainActivity.mainAppBarLayout.addOnOffsetChangedListener(this)
        val activity = requireActivity()
        // If MainAppBarOption is enabled, the shadow anchor is the parent's app bar shadow.
        // Otherwise it is the activity's shadow, which must exist because of the !!.
        val bottomAnchor = (StationUtils.isEnabled(preferences, MainAppBarOption)).run {
            if (this) mainActivity.mainAppBarShadow else ViewUtils.findAppBarShadow(activity)!!
        }
        recyclerView.addOnScrollListener(ShadowScrollListener(bottomAnchor, 0))

        // Padding is rebuilt from the initial value on every inset pass, so repeated passes never
        // stack. For example, 16 plus a 48 px bar gives 64.
        c.e(view) { _, rootInsets, initialPadding ->
            val bottomInset = rootInsets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom
            recyclerView.updatePadding(bottom = initialPadding.bottom + bottomInset)
        }
    }

    override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        // Offset 0 means the app bar is fully expanded. Pull-to-refresh is off otherwise, so a
        // downward drag expands the bar instead.
        swipeRefreshLayout.isEnabled = verticalOffset == 0
    }

    val mainActivity: MainFragment
        get() = requireParentFragment() as MainFragment

    private fun onListModeChanged(gridMode: Boolean) {
    }

    private fun onSettingsChanged(settings: Any) {
    }

    private fun onFavoritesOnlyChanged(favoritesOnly: Boolean) {
    }

    private fun onStationsUpdated(data: Pair<List<Station>, String>) {
    }

    private fun onStationsLoaded(data: Triple<ModeType, Int, String>) {
    }

    fun showStationMenu(index: Int) {
        // A null adapter is ignored. index must be within stations.
        val station = adapter?.stations?.get(index) ?: return
        StationMenuFragment().apply {
            arguments = Bundles.of(
                "arguments" to StationMenuArguments(
                    uid = station.key,
                    name = station.name,
                    artwork = station.imageUrl,
                    streamUrl = station.subtitle,
                    isEnabled = station.enabled,
                )
            )
        }.show(childFragmentManager, "StationMenuFragment")
    }

    fun scrollToStation(index: Int) {
        val station = adapter?.stations?.get(index) ?: return
        // Runs after pending layout. The position is looked up again because the list may have
        // changed since the call.
        recyclerView.post {
            val position = adapter?.stations?.indexOfFirst { it == station } ?: return@post
            // Stations with id 0 are never scrolled to.
            if (station.id == 0L || position == -1)
                return@post
            // A visible row only takes focus; an off-screen one is scrolled to.
            recyclerView.findViewHolderForAdapterPosition(position)
                ?.apply { itemView.requestFocus() }
                ?: run { recyclerView.smoothScrollToPosition(position) }
        }
    }

    private fun checkConnectionAndRetry() {
        // A detached fragment has no context, so nothing is done.
        val context = context ?: return
        // A missing connectivity service does not block the sync
        val isConnected = try {
            val manager = SystemServices.get(context, ConnectivityManager::class.java)
            manager == null || manager.activeNetworkInfo?.isConnectedOrConnecting == true
        } catch (t: RuntimeException) {
            false
        }
        if (isConnected) {
            // The spinner keeps running while the sync starts.
            SyncService.start(context, true)
            return
        }
        // Retry from the Snackbar can run after the view is gone, where requireView would throw.
        if (view == null) return
        swipeRefreshLayout.isRefreshing = false
        Snackbar.make(requireView(), R.string.no_connection, Snackbar.LENGTH_LONG).run {
            // Retry repeats the whole check rather than forcing a sync.
            setAction(R.string.menu_retry) { checkConnectionAndRetry() }
            show()
        }
    }
}
