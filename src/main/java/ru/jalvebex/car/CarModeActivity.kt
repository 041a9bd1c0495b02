/*
 * Drives the car-mode player screen. onCreate inflates the player binding, forces night mode,
 * keeps the screen on, draws behind the system bars where supported, wires click listeners and
 * picks a skin. onStart writes an AUTO_MODE flag and subscribes to the bitrate preference, the
 * current station combined with metadata, the radio status and the playback state, each delivered
 * on the main thread. Those subscriptions are collected in disposables and cleared in onStop, so
 * they run only between start and stop. The public update methods change the bitrate label, the
 * play button icon and the artwork.
 */
package ru.jalvebex.car

import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import app.car.CarModeCallback
import app.car.CarModeClickListener
import app.car.CarModeInsetsListener
import app.car.CarModeLongClickListener
import app.car.CarModeServiceProvider
import app.car.ViewBinder
import app.combine.Combiners
import app.db2.Station
import app.db2.StationRepository2
import blur.BlurScript
import player.state.Artwork
import ru.jalvebex.ui.widget.BlurImageView
import io.reactivex.rxjava3.disposables.CompositeDisposable as DisposableSet
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.app.AppCompatActivity
import io.reactivex.rxjava3.internal.functions.Functions
import io.reactivex.rxjava3.internal.functions.ObjectHelper
import app.media2.CarSkin
import com.google.android.material.shape.ShapeAppearanceModel
import io.reactivex.rxjava3.internal.operators.observable.ObservableDistinctUntilChanged
import app.player2.ModeType
import app.player2.StationUtils
import app.db2.QualityOptions
import app.playback.PlaybackCallback
import app.playback.PlaybackController
import app.playback.PlaybackState
import app.playerbinding.PlayerBinding
import app.radio.RadioServiceImpl
import androidx.appcompat.content.res.AppCompatResources
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import app.secureprefs.DensityHolder
import app.secureprefs.SecurePreferences
import app.executor.ThreadGuard
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.core.ObservableSource
import android.graphics.Color
import androidx.core.view.WindowCompat
import app.window.NavigationBars
import jalvebex.ui.ActivityConsumer
import jalvebex.ui.ConsumerLambda
import ru.jalvebex.R
import java.util.concurrent.TimeUnit

class CarModeActivity : AppCompatActivity() {

    /**
     * Filled in onStart and cleared, not disposed, in onStop, so the same set can be reused on the
     * next start.
     */
    val disposables = DisposableSet()

    /**
     * These four services are created by CarModeServiceProvider on first use, each with this
     * activity as its context.
     */
    private val settings =
        lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { CarModeServiceProvider.createSettings(this) }

    private val radioService =
        lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { CarModeServiceProvider.createRadioService(this) }

    private val playerRepository =
        lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { CarModeServiceProvider.createRepository(this) }

    private val playbackModel =
        lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { CarModeServiceProvider.createModel(this) }

    var bitrateState: Station? = null

    /**
     * Assigned at the top of onCreate; any earlier read throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binding: PlayerBinding

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Inflated with no parent, then set as the content view through its coordinator root.
        val bindingInstance = PlayerBinding.bind(layoutInflater.inflate(R.layout.car_mode_activity, null, false))
        binding = bindingInstance
        setContentView(bindingInstance.coordinator)

        val displayMetrics = resources.displayMetrics
        DensityHolder.density = displayMetrics.density

        // Car mode always uses the night theme
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // The value is assigned only when it differs, which avoids re-applying the same mode;
            // before JELLY_BEAN_MR1 the else branch changes the app-wide default, which affects
            // every activity.
            if (delegate.localNightMode != AppCompatDelegate.MODE_NIGHT_YES) {
                delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_YES
            }
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        }

        // The screen stays on while this window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // From M the window draws edge to edge with a transparent status bar; on Lollipop and L
        // MR1 a translucent status flag is used instead; below Lollipop the bars are left
        // untouched.
        @Suppress("DEPRECATION")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                WindowCompat.setDecorFitsSystemWindows(window, false)
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.statusBarColor = Color.TRANSPARENT
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    window.isStatusBarContrastEnforced = false
                }
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            }

            // From O the navigation bar is styled by NavigationBars; below O it is made
            // translucent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NavigationBars.styleNavigationBar(window)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    window.isNavigationBarContrastEnforced = false
                }
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            }
        }

        // setOnApplyWindowInsetsListener on View exists from API 20, hence the Lollipop check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val container = findViewById<View>(R.id.content_container)
            val bottomNavigation = container.findViewById<View>(R.id.bottom_navigation)
            container.setOnApplyWindowInsetsListener(CarModeInsetsListener(bottomNavigation))
        }

        // A single listener class serves each view, told apart by an integer code; codes 0 to 6
        // are each used once, and the banner also has a long-click listener.
        binding.bitrate.setOnClickListener(CarModeClickListener(this, 3))
        binding.playButton.setOnClickListener(CarModeClickListener(this, 4))
        binding.next.setOnClickListener(CarModeClickListener(this, 5))
        binding.previous.setOnClickListener(CarModeClickListener(this, 6))
        binding.caption.setOnClickListener(CarModeClickListener(this, 0))
        binding.skinButton.setOnClickListener(CarModeClickListener(this, 1))
        binding.banner.setOnClickListener(CarModeClickListener(this, 2))
        binding.banner.setOnLongClickListener(CarModeLongClickListener(this))

        // Fully rounded play button
        val playButton = binding.playButton
        // PILL corner size sets every corner to half the shorter side, so the button becomes a
        // capsule or a circle.
        val shapeBuilder = ShapeAppearanceModel.builder()
        val pill = ShapeAppearanceModel.PILL
        shapeBuilder.setTopLeftCornerSize(pill)
        shapeBuilder.setTopRightCornerSize(pill)
        shapeBuilder.setBottomRightCornerSize(pill)
        shapeBuilder.setBottomLeftCornerSize(pill)
        playButton.setShapeAppearanceModel(shapeBuilder.build())
        // Sets an initial icon before any playback state arrives; NONE shows the play icon unless
        // its isActive returns true.
        updateFabIcon(PlaybackState.NONE)

        val skin = StationUtils.getStringSetting(getSettings(), ModeType.SKIN)
        // A skin value of "blur" or "lcd" selects a configured CarSkin; any other value, including
        // a missing one, falls back to CarSkin().
        val viewBinder: ViewBinder = when (skin) {
            "blur" -> CarSkin(6)
            "lcd" -> CarSkin(7)
            else -> CarSkin()
        }

        // Both named skins share one icon; the default skin shows the logo.
        val imageResource = when (skin) {
            "blur" -> R.drawable.tunein_activated_list
            "lcd" -> R.drawable.tunein_activated_list
            else -> R.drawable.logo
        }
        binding.skinButton.setImageDrawable(AppCompatResources.getDrawable(this, imageResource))

        // The skin binder runs last, after listeners and the button shape are in place.
        viewBinder.bind(binding)
    }

    override fun onStart() {
        super.onStart()

        // Written on every start, not only the first.
        getSettings().putBoolean("AUTO_MODE", true)

        val singleBitrate = getSettings().observeBoolean("SINGLE_BITRATE", false).observeOn(AndroidSchedulers.mainThread())
        val bitrateCallback = CarModeCallback(this, 0)
        // Errors go to ON_ERROR_MISSING, which wraps them in OnErrorNotImplementedException and
        // passes them to the RxJava global error handler.
        val bitrateSubscription = singleBitrate.subscribe(
            ConsumerLambda(bitrateCallback, 2),
            Functions.ON_ERROR_MISSING,
            Functions.EMPTY_ACTION
        )
        disposables.add(bitrateSubscription)

        val stations = (radioService.value as RadioServiceImpl).stations
        val identity = Functions.identity<Any>()
        val equality = ObjectHelper.equalsPredicate<Any>()
        // Drops consecutive equal stations (compared with equals), so re-emitting the same station
        // does not restart the switchMap below.
        val distinctStations = ObservableDistinctUntilChanged(stations, identity, equality)
        val stationCallback = CarModeCallback(this, 2)
        // switchMap cancels the inner stream of the previous station whenever a new one arrives.
        val stationStream = distinctStations.switchMap { stationCallback.invoke(it) as ObservableSource<Station> }
        val metadata = (radioService.value as RadioServiceImpl).metadata
        // combineLatest waits until both streams have emitted, then pairs the latest of each; the
        // 200 ms debounce means a station change and a metadata change 50 ms apart produce one
        // pair, not two.
        disposables.add(
            subscribeBy(
                Observable.combineLatest(stationStream, ObservableDistinctUntilChanged(metadata, identity, equality), Combiners.pair)
                    .debounce(200L, TimeUnit.MILLISECONDS, Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread()),
                null,
                CarModeCallback(this, 1),
                3
            )
        )
        val status = (radioService.value as RadioServiceImpl).status
        disposables.add(
            subscribeBy(
                ObservableDistinctUntilChanged(status, identity, equality).observeOn(AndroidSchedulers.mainThread()),
                null,
                ActivityConsumer(this, 2),
                3
            )
        )
        disposables.add(
            subscribeBy(
                (getPlaybackModel() as PlaybackController).observeState().observeOn(AndroidSchedulers.mainThread()),
                null,
                ActivityConsumer(this, 3),
                3
            )
        )
    }

    /**
     * Cleared before super.onStop, so no callback touches the views while the activity is stopped.
     */
    override fun onStop() {
        disposables.clear()
        super.onStop()
    }

    /**
     * Each getter builds its lazy service on first call and then returns the same instance.
     */
    fun getPlaybackModel(): PlaybackCallback {
        return playbackModel.value
    }

    fun getSettings(): SecurePreferences {
        return settings.value
    }

    fun updateBitrateLabel(station: Station?) {
        // A null or empty station hides the label with INVISIBLE, so it keeps its layout space.
        if (station != null && !station.isEmpty()) {
            binding.bitrate.visibility = View.VISIBLE
            // With SINGLE_BITRATE on (defaulting to true here), the quality comes from the
            // PREFERRED_BITRATE preference; otherwise it comes from the station tag.
            val quality = if (getSettings().getBooleanOrDefault("SINGLE_BITRATE", true)) {
                QualityOptions.getPriorityByName(getSettings().getStringOrDefault("PREFERRED_BITRATE", ""))
            } else QualityOptions.getPriorityByName(station.tag)

            val label = binding.bitrate
            // Ordinal 0 shows the low label, 1 medium, 2 high and 3 unknown; any other ordinal
            // leaves the previous text in place.
            when (quality.ordinal) {
                0 -> label.setText(R.string.bitrate_low)
                1 -> label.setText(R.string.bitrate_medium)
                2 -> label.setText(R.string.bitrate_high)
                3 -> label.setText(R.string.bitrate_unknown)
            }
            return
        }

        binding.bitrate.visibility = View.INVISIBLE
    }

    fun updateFabIcon(state: PlaybackState) {
        ThreadGuard.check()

        val fab = binding.playButton
        // An active state shows the pause icon, because the button will then pause; any other
        // state shows play.
        if (state.isActive()) {
            fab.setImageResource(R.drawable.pause)
        } else {
            fab.setImageResource(R.drawable.play)
        }
    }

    fun getRepository(): StationRepository2 {
        return playerRepository.value
    }

    /** Plays [station] (after a quality switch, the same station with its new stream). */
    fun play(station: Station) {
        getPlaybackModel().play(station)
    }

    /**
     * Shows the cover; the blur skin also lays it, blurred and darkened, behind the screen.
     */
    fun updateArtwork(artwork: Artwork) {
        // A null bitmap clears the artwork view and, in the blur skin, the blurred background as
        // well.
        val bitmap = artwork.bitmap()
        binding.artwork.setImageBitmap(bitmap)
        // The skin is read on each call; other skins leave blurImage unchanged.
        if (StationUtils.getStringSetting(getSettings(), ModeType.SKIN) == "blur") {
            val blurred = bitmap?.let {
                // The blur uses radius 16 and sampling 5, and the color 0x80000000 is black at
                // about half alpha, which darkens the image.
                BlurImageView.blur(BlurScript(this).apply { radius = 16; sampling = 5; color = 0x80000000.toInt() }, it)
            }
            binding.blurImage.setImageBitmap(blurred)
        }
    }

    /**
     * Playback state changes only affect the play button icon.
     */
    fun updateState(state: PlaybackState) {
        updateFabIcon(state)
    }
}
