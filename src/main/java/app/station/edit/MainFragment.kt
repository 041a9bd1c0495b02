/*
 * Runs the main screen. It adds a search panel and a station list as child fragments, fetches text
 * for a notification banner from a server, manages the app bar and the options menu, and sends
 * volume keys to the music stream while resumed. Settings come lazily from SecurePreferences, and
 * WidgetViewModel is scoped to the activity. The menu provider is registered in onViewCreated, so
 * menu callbacks only start after the lateinit views are set. Grid and favorites icons follow two
 * boolean settings through Rx subscriptions held in one CompositeDisposable, which is cleared when
 * the menu is rebuilt and when the view is destroyed.
 */
package app.station.edit

import android.content.res.Configuration
import android.media.AudioManager
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.core.view.MenuProvider
import androidx.fragment.app.commit
import com.google.android.material.appbar.AppBarLayout
import okhttp3.Request
import androidx.core.view.ViewCompat
import app.ui.ClickDispatcher
import jalvebex.ui.AppEnvironment
import app.info.WidgetViewModel
import app.player2.StationUtils
import app.player2.TypefaceCache
import app.secureprefs.SecurePreferences
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.kotlin.subscribeBy
import org.koin.androidx.viewmodel.ext.android.activityViewModel
import ru.jalvebex.R

class MainFragment : BaseFragment(R.layout.fragment_main), MenuProvider {
    lateinit var contentView: View
    private lateinit var mainAppBarLayout: AppBarLayout
    lateinit var notificationView: View
    lateinit var notificationTextView: TextView
    private lateinit var notificationCloseButton: View
    /**
     * Resolved on the first getSettings call with synchronized initialization; FragmentProvider
     * kind 1 fetches SecurePreferences from Koin.
     */
    private val settingsLazy: Lazy<Any> = lazy(LazyThreadSafetyMode.SYNCHRONIZED, FragmentProvider(this, 1))
    private val disposables = CompositeDisposable()
    val viewModelLazy: Lazy<Any> = activityViewModel<WidgetViewModel>()

    override fun onMenuClosed(menu: Menu) {
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing stops the menu-icon callbacks once the view is gone; unlike dispose, clear
        // leaves the container usable for a recreated view.
        disposables.clear()
    }

    override fun onPause() {
        super.onPause()
        // Volume keys go back to the default stream choice when paused; onResume switches them to
        // music.
        requireActivity().volumeControlStream = AudioManager.USE_DEFAULT_STREAM_TYPE
    }

    override fun onResume() {
        super.onResume()
        requireActivity().volumeControlStream = AudioManager.STREAM_MUSIC
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        notificationView = view.findViewById(R.id.notificationView)
        notificationTextView = view.findViewById(R.id.notificationTextView)
        notificationCloseButton = view.findViewById(R.id.notificationCloseButton)

        // The Roboto typeface is applied only when getBooleanSetting for PlayerMode.NONE returns
        // false; onPrepareMenu uses the same test.
        if (!StationUtils.getBooleanSetting(getSettings(), PlayerMode.NONE)) {
            val textView = notificationTextView
            textView.typeface = TypefaceCache.getRobotoRegular(textView.context)
        }

        contentView = view.findViewById(R.id.mainContent)
        mainAppBarLayout = view.findViewById(R.id.mainAppBarLayout)

        // In SIMPLE mode the app bar is shown and its offset changes are passed, together with the
        // activity's slider_standalone view, to AppBarOffsetListener; otherwise the bar is hidden.
        if (StationUtils.getBooleanSetting(getSettings(), PlayerMode.SIMPLE)) {
            val footerContainer: View = requireActivity().findViewById(R.id.slider_standalone)
            getMainAppBarLayout().addOnOffsetChangedListener(AppBarOffsetListener(footerContainer, 0))
            getMainAppBarLayout().visibility = View.VISIBLE
        } else {
            getMainAppBarLayout().visibility = View.GONE
        }

        // Child fragments are added only on a fresh start; after recreation the child fragment
        // manager restores them, and replacing them again would throw away the restored instances.
        if (savedInstanceState == null) {
            childFragmentManager.commit {
                replace(R.id.bottomPlayerView, StationListFragment())
                replace(R.id.mainTopView, SearchFragment())
            }
            if (getMainAppBarLayout().visibility == View.VISIBLE) {
                getMainAppBarLayout().setExpanded(true)
            }
        }

        val viewModel = viewModelLazy.value as WidgetViewModel
        // The stand-in server's base URL (AppEnvironment.baseUrl), when set, serves the notification.
        val baseUrl = getKoin(this).get<AppEnvironment>().baseUrl
        val request = Request.Builder().url(if (baseUrl != null) "$baseUrl/notification" else "http://pic.radio.example:8100/notification").build()
        // OkHttp's enqueue runs the request on its own dispatcher thread, and SizedCache, which
        // holds the view model, receives the result.
        viewModel.httpClient.newCall(request).enqueue(SizedCache(viewModel))

        // Observing with viewLifecycleOwner stops the callback when the view is destroyed and
        // registers it again for a new view.
        viewModel.state.observe(
            viewLifecycleOwner,
            CallbackObserver(
                SortFunction(this, 6),
                0,
            ),
        )

        notificationCloseButton.setOnClickListener(ClickDispatcher(this, 6))
        // Binding to viewLifecycleOwner removes the menu provider with the view, so recreating the
        // view does not stack providers.
        requireActivity().addMenuProvider(this, viewLifecycleOwner)
        ViewCompat.setOnApplyWindowInsetsListener(view, MainInsetsListener(this))
    }

    fun getMainAppBarLayout(): AppBarLayout = mainAppBarLayout

    /** The shadow under the main app bar (StationListFragment shows it while its list is scrolled). */
    val mainAppBarShadow: View
        get() = requireView().findViewById(R.id.mainAppBarShadow)

    /**
     * The cast is needed because the lazy delegate is typed Any; the first call performs the Koin
     * lookup.
     */
    fun getSettings(): SecurePreferences = settingsLazy.value as SecurePreferences

    override fun onCreateMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first leaves only this inflation's items when the menu is rebuilt.
        menu.clear()
        inflater.inflate(R.menu.main, menu)

        val playbackModeItem = menu.findItem(R.id.playerMode)
        val settingsItem = menu.findItem(R.id.settings)

        // In landscape the mode and settings items always show as toolbar actions; in any other
        // orientation both go into the overflow.
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            playbackModeItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            settingsItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        } else {
            playbackModeItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
            settingsItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        }

        val toggleGridItem = menu.findItem(R.id.toggleGrid)
        val showFavoritesItem = menu.findItem(R.id.showFavorites)

        // The starting icons come from the current stored values; the subscriptions below handle
        // only later changes.
        toggleGridItem.setIcon(
            if (getSettings().getBooleanOrDefault("GRID_VIEW", false)) {
                R.drawable.overflow_show_grid_enabled
            } else {
                R.drawable.overflow_show_grid_disabled
            },
        )
        showFavoritesItem.setIcon(
            if (getSettings().getBooleanOrDefault("SHOW_FAVORITES_ONLY", false)) {
                R.drawable.overflow_show_favorites_enabled
            } else {
                R.drawable.overflow_show_favorites_disabled
            },
        )

        // Old subscriptions are dropped so that a rebuilt menu leaves no callbacks updating old
        // MenuItems.
        disposables.clear()
        // skip(1) ignores the first emitted value, so only later emissions reach MenuIconUpdater;
        // they are delivered on the main thread because setIcon touches the UI.
        disposables.add(getSettings().observeBoolean("SHOW_FAVORITES_ONLY", false).skip(1).observeOn(AndroidSchedulers.mainThread()).subscribeBy(onNext = MenuIconUpdater(this, showFavoritesItem, 0)))
        disposables.add(getSettings().observeBoolean("GRID_VIEW", false).skip(1).observeOn(AndroidSchedulers.mainThread()).subscribeBy(onNext = MenuIconUpdater(this, toggleGridItem, 1)))
    }

    override fun onPrepareMenu(menu: Menu) {
        if (StationUtils.getBooleanSetting(getSettings(), PlayerMode.NONE)) {
            return
        }

        // Each plain String title is rebuilt as a SpannedString with the Roboto span over its
        // whole length. Titles that are already spanned are skipped, so calling this again does
        // not style them twice.
        val typefaceSpan = CustomTypefaceSpan(TypefaceCache.getRobotoRegular(requireContext()))
        val menuSize = menu.size()
        var index = 0

        while (index < menuSize) {
            val menuItem = menu.getItem(index)
            val title = menuItem.title

            if (title is String) {
                val styledTitle = SpannableStringBuilder()
                val start = styledTitle.length
                styledTitle.append(title)
                // The builder starts empty, so start is 0; a title such as "Settings" gets the
                // span from 0 to 8.
                styledTitle.setSpan(typefaceSpan, start, styledTitle.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                menuItem.title = SpannedString(styledTitle)
            }

            index += 1
        }
    }

    /**
     * Returns true for the three items handled here; any other id returns false so another menu
     * provider can handle it.
     */
    override fun onMenuItemSelected(menuItem: MenuItem): Boolean = when (menuItem.itemId) {
        R.id.toggleGrid -> {
            // The stored flag is inverted here, but the icon is not touched; it follows the
            // settings subscription set up in onCreateMenu.
            getSettings().let { settings ->
                settings.putBoolean("GRID_VIEW", !settings.getBooleanOrDefault("GRID_VIEW", false))
            }
            true
        }

        R.id.showFavorites -> {
            getSettings().let { settings ->
                settings.putBoolean("SHOW_FAVORITES_ONLY", !settings.getBooleanOrDefault("SHOW_FAVORITES_ONLY", false))
            }
            true
        }

        R.id.filterStations -> {
            EditStationDialogFragment().apply {
                arguments = Bundle.EMPTY
            }.show(parentFragmentManager)
            true
        }

        else -> false
    }
}
