/*
 * Drives the playback controls screen. It picks a sheet holder for the current orientation, binds
 * the title, artist, bitrate and button views, and subscribes to the station store, the playback
 * controller, artwork, a bitrate preference and info settings, handling each on the main thread.
 * Dependencies come from lazy providers resolved on first access. onViewCreated must run before
 * anything reads playbackControlsView or marqueeView, and onDestroyView undoes the sheet callback
 * and adapter links.
 */
package ru.jalvebex.ui.playback_controls

import app.station2.TrackAdapter
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.Keep
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.snackbar.Snackbar
import app.station.edit.BaseFragment
import app.station.edit.DialogClickAction
import app.station.edit.DispatchReference
import org.koin.androidx.viewmodel.ext.android.getViewModel
import androidx.appcompat.app.AlertDialog.Builder as DialogBuilder
import functions.CombineFunctions
import info.InfoSettings
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.kotlin.addTo
import io.reactivex.rxjava3.kotlin.subscribeBy
import app.db2.QualityOptions
import app.db2.Station
import app.db2.StationRepository2
import app.playback.PlaybackCallback
import app.playback.PlaybackController
import playbackcontrols.AppBarSheetHolder
import playbackcontrols.DependencyProvider
import playbackcontrols.PlaybackClickListener
import playbackcontrols.PlaybackStateHandler
import playbackcontrols.SheetViewHolder
import playbackcontrols.SlideSheetAnimator
import player.state.StationContext
import player.state.StationStoreHolder
import player.state.TrackMetaFormatter
import player.state.UrlEntry
import app.secureprefs.SecurePreferences
import ru.jalvebex.R
import ru.jalvebex.ui.widget.MarqueeTextView
import app.station.edit.CustomTypefaceSpan
import androidx.transition.ChangeBounds
import androidx.transition.Fade
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet
import jalvebex.ui.DialogShowListener
import app.player2.ModeType
import app.player2.StationUtils
import app.player2.TypefaceCache
import java.util.concurrent.TimeUnit

class PlaybackControlsFragment @Keep constructor() : BaseFragment(R.layout.fragment_playback_controls) {
    /**
     * A SYNCHRONIZED lazy is built once even if first read from several threads. The value is cast
     * to StationRepository2, so a provider returning another type fails on first access.
     */
    internal val playerViewModel: Lazy<StationRepository2> = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { DependencyProvider(this, 1)() as StationRepository2 }

    private val preferencesProvider = lazy(LazyThreadSafetyMode.SYNCHRONIZED, DependencyProvider(this, 2))

    /**
     * NONE skips locking, so adapter must not be first read from two threads at once.
     */
    private val adapterProvider = lazy(LazyThreadSafetyMode.NONE, DependencyProvider(this, 0))

    private val repositoryProvider = lazy(LazyThreadSafetyMode.SYNCHRONIZED, DependencyProvider(this, 3))

    private val controllerProvider = lazy(LazyThreadSafetyMode.SYNCHRONIZED, DependencyProvider(this, 4))

    internal val settingsProvider = lazy(
        LazyThreadSafetyMode.NONE,
        { getViewModel<InfoSettings>() }
    )

    var currentTrack: Station? = null
    var streamInfo: StationContext? = null

    /**
     * Reading this lateinit before onViewCreated throws UninitializedPropertyAccessException. The
     * view fields below are nullable and used through ?., so an id missing from the layout only
     * skips that view.
     */
    internal lateinit var playbackControlsView: SheetViewHolder
    internal var titleView: MarqueeTextView? = null
    internal var artistView: MarqueeTextView? = null
    internal var previousButton: ImageView? = null
    internal var nextButton: ImageView? = null
    private var bitrateView: TextView? = null
    private var shareButton: ImageView? = null
    internal var spacerView: View? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Landscape gets a SlideSheetAnimator and every other orientation an AppBarSheetHolder,
        // both used through the SheetViewHolder type.
        playbackControlsView =
            if (view.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                SlideSheetAnimator(view)
            } else {
                AppBarSheetHolder(view)
            }

        // The adapter keeps a reference back to this fragment; onDestroyView clears it so the
        // adapter does not hold a destroyed view.
        adapter.playbackControls = this

        titleView = view.findViewById(R.id.track_title)
        artistView = view.findViewById(R.id.track_artist)
        previousButton = view.findViewById(R.id.previous)
        nextButton = view.findViewById(R.id.next)
        bitrateView = view.findViewById(R.id.bitrate)
        shareButton = view.findViewById(R.id.share)
        spacerView = view.findViewById(R.id.button_spacer)

        playbackControlsView.titleView?.typeface = TypefaceCache.loadTypeface(
            view.context,
            "fonts/RobotoCondensed-Regular.ttf"
        )

        // marqueeView reads playbackControlsView, so this line relies on the holder set above.
        marqueeView?.typeface = TypefaceCache.loadTypeface(
            view.context,
            "fonts/RobotoCondensed-Regular.ttf"
        )

        titleView?.typeface = TypefaceCache.loadTypeface(
            view.context,
            "fonts/RobotoCondensed-Regular.ttf"
        )

        artistView?.typeface = TypefaceCache.loadTypeface(
            view.context,
            "fonts/RobotoCondensed-Regular.ttf"
        )

        previousButton?.setOnClickListener(PlaybackClickListener(this, 0))
        nextButton?.setOnClickListener(PlaybackClickListener(this, 1))

        bitrateView?.typeface = TypefaceCache.loadTypeface(
            view.context,
            "fonts/Roboto-Medium.ttf"
        )
        bitrateView?.setOnClickListener(PlaybackClickListener(this, 2))
        shareButton?.setOnClickListener(PlaybackClickListener(this, 3))

        playbackControlsView.queueList?.let { recyclerView ->
            recyclerView.layoutManager = LinearLayoutManager(view.context)
            recyclerView.adapter = adapter
        }

        playbackControlsView.controlButton?.setOnClickListener(PlaybackClickListener(this, 4))
        playbackControlsView.menuButton?.setOnClickListener(PlaybackClickListener(this, 5))
        playbackControlsView.sheetLayout.setOnClickListener(PlaybackClickListener(this, 6))

        // switchMap drops the previous station's inner stream whenever a different station
        // arrives, so only the latest station's updates pass on. distinctUntilChanged keeps
        // repeats of the same station from restarting it.
        val observable = repository.currentStation.distinctUntilChanged().switchMap { PlaybackStateHandler(this, 0)(it) as Observable<Station> }
        val currentLatest = repository.loadingState.distinctUntilChanged()

        // combineLatest emits nothing until both the station stream and the loading state have
        // emitted once; after that it emits on every change of either, merged by CombineFunctions.
        val combinedObservable = Observable.combineLatest(
            observable,
            currentLatest,
            CombineFunctions
        )

        // The 100 ms debounce collapses bursts: for two changes 40 ms apart, only the value still
        // present 100 ms after the second one reaches the handler.
        combinedObservable.debounce(100L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onNext = PlaybackStateHandler(this, 3)::invoke)
            .addTo(disposables)

        // The cast requires the controller to also implement PlaybackCallback; otherwise it throws
        // ClassCastException when the view is created.
        disposables.add(
            (controller as PlaybackCallback).observeState()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(DispatchReference(this, 5))
        )

        disposables.add(
            repository.artwork
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(DispatchReference(this, 6))
        )

        disposables.add(
            preferences.observeBoolean("SINGLE_BITRATE", false)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(PlaybackStateHandler(this, 1)::invoke)
        )

        // Debouncing on the main-thread scheduler already delivers on the main thread, so no
        // observeOn is needed.
        disposables.add(
            settings.updates
                .distinctUntilChanged()
                .debounce(100L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .subscribe(PlaybackStateHandler(this, 2)::invoke)
        )
    }

    override fun onDestroyView() {
        // The sheet callback is removed before super.onDestroyView, so the sheet behavior stops
        // calling into views being torn down.
        val behavior = playbackControlsView.sheetBehavior
        val callback = playbackControlsView.sheetCallback
        behavior.removeBottomSheetCallback(callback)
        adapter.playbackControls = null
        super.onDestroyView()
    }

    val adapter: TrackAdapter
        get() = adapterProvider.value as TrackAdapter

    internal val controller: PlaybackController
        get() = controllerProvider.value as PlaybackController

    internal val preferences: SecurePreferences
        get() = preferencesProvider.value as SecurePreferences

    private val repository: StationStoreHolder
        get() = repositoryProvider.value as StationStoreHolder

    private val settings: InfoSettings
        get() = settingsProvider.value

    internal val marqueeView: MarqueeTextView?
        get() = playbackControlsView.subtitleView

    /**
     * Gets the clipboard service from the application context; if it is unavailable, nothing is
     * copied and no message appears. Below API 33 a snackbar confirms the copy.
     */
    fun copyToClipboard(text: String) {
        val context = this.requireContext().applicationContext
        val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager

        clipboardManager?.let {
            val clip = ClipData.newPlainText(null, text)
            it.setPrimaryClip(clip)

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                val rootView = this.requireView()
                Snackbar.make(rootView, rootView.resources.getText(R.string.copied_to_clipboard), Snackbar.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Builds a dialog with the formatted track metadata as its title and one entry per link, in
     * the order of station.links. An item click hands the link map to DialogClickAction 1, and the
     * Copy button hands it the metadata text with 2.
     */
    fun showSourcePicker(station: StationContext) {
        val linkMap = station.links
        val formattedMeta = TrackMetaFormatter.formatMeta(station)
        // Only the five listed keys are allowed. Any other key, for example deezer_url, throws
        // IllegalArgumentException before a dialog is built.
        var displayNames: List<CharSequence> = linkMap.map(UrlEntry::key).map { key ->
            when (key) {
                "spotify_url" -> "Spotify"
                "ytmusic_url" -> "YouTube Music"
                "yamusic_url" -> "Яндекс Музыка"
                "itunes_url" -> "Apple Music"
                "youtube_url" -> "YouTube"
                else -> throw IllegalArgumentException("key=${key}")
            }
        }

        val useStyledLabels = StationUtils.getBooleanSetting(preferences, ModeType.STYLED_LABELS)

        if (!useStyledLabels) {
            val typefaceSpan = CustomTypefaceSpan(TypefaceCache.getRobotoRegular(requireContext()))
            displayNames = displayNames.map { name ->
                val spannableBuilder = SpannableStringBuilder()
                // length is read before the append, so it is 0 and the span covers the whole
                // label: for Spotify it runs from 0 to 7.
                val length = spannableBuilder.length
                spannableBuilder.append(name)
                spannableBuilder.setSpan(
                    typefaceSpan,
                    length,
                    spannableBuilder.length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
                SpannedString(spannableBuilder)
            }
        }

        val dialog = DialogBuilder(requireContext())
            .setTitle(formattedMeta as CharSequence)
            .setItems(
                displayNames.toTypedArray(),
                DialogClickAction(1, this, linkMap)
            )
            .setNegativeButton(R.string.copy, DialogClickAction(2, this, formattedMeta))
            .setNeutralButton(R.string.cancel, null)
            .create()

        if (!useStyledLabels) {
            dialog.setOnShowListener(DialogShowListener(dialog, 1))
        }

        dialog.show()
    }

    /**
     * Returns at once when the bitrate view is missing. A null or reserved station hides the label
     * with INVISIBLE, which keeps its layout space so nearby views do not shift.
     */
    fun updateBitrateLabel(station: Station?) {
        val view = bitrateView ?: return

        if (station == null || station.isReserved()) {
            view.visibility = View.INVISIBLE
            return
        }

        view.visibility = View.VISIBLE

        // When SINGLE_BITRATE is true, or unset since the default here is true, the global
        // PREFERRED_BITRATE choice is shown; otherwise the station's own tag decides.
        val priority = if (preferences.getBooleanOrDefault("SINGLE_BITRATE", true)) {
            val bitrateName = preferences.getStringOrDefault("PREFERRED_BITRATE", "")
            QualityOptions.getPriorityByName(bitrateName)
        } else {
            QualityOptions.getPriorityByName(station.tag)
        }

        // This when has no else branch, so a priority matching none of the four options leaves the
        // old text while the view stays visible.
        when (priority) {
            QualityOptions.LOW -> view.setText(R.string.bitrate_low)
            QualityOptions.MEDIUM -> view.setText(R.string.bitrate_media)
            QualityOptions.HIGH -> view.setText(R.string.bitrate_high)
            QualityOptions.LOSSLESS -> view.setText(R.string.bitrate_lossless)
        }
    }

    companion object {
        /**
         * Animates the next layout change inside viewGroup for the app bar and main content views
         * only. It fades out, then moves bounds, then fades in, and sequential ordering makes each
         * step wait for the one before.
         */
        fun animateLayoutChange(viewGroup: ViewGroup) {
            val transitionGroup = TransitionSet().apply {
                ordering = TransitionSet.ORDERING_SEQUENTIAL
                addTransition(Fade(Fade.OUT))
                addTransition(ChangeBounds())
                addTransition(Fade(Fade.IN))
                addTarget(R.id.app_bar_layout)
                addTarget(R.id.main_content_frame)
            }

            TransitionManager.beginDelayedTransition(viewGroup, transitionGroup)
        }
    }
}
