/*
 * Main phone activity. On a television UI it seeds a few preferences and hands over to
 * TelevisionActivity; otherwise it builds the station list, a bottom-sheet player and the toolbar
 * menu. Settings, sheet insets, the Player, the StationRepository and the Koin scope are resolved
 * lazily through ActivityDependency with indexes 0 to 4. All four Rx subscriptions made here go
 * into one CompositeDisposable that onDestroy disposes. Player state reaches PlaybackStateObserver
 * on the main thread, while station loads and favourite toggles run on the io scheduler. The
 * lifecycle methods depend on each other: super.onCreate runs inside setupAppState and
 * super.onStart inside registerConnectivityReceiver, and the receiver registered on start is
 * unregistered on stop.
 */
package ru.jalvebex

import android.app.UiModeManager
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import callbacks.Callbacks
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import androidx.core.content.ContextCompat
import component.ScopeHolder
import io.reactivex.rxjava3.disposables.CompositeDisposable as DisposableGroup
import jalvebex.ui.ScopeProvider as ActivityDependency
import jalvebex.ui.ListenerHolder as BackCallback
import jalvebex.ui.ConsumerLambda as ConsumerAdapter
import jalvebex.ui.ContactClickListener as DialogClickListener
import jalvebex.ui.DialogShowListener
import jalvebex.ui.DialogLinkListener as FeedbackShowListener
import home.PlaybackStateObserver
import home.RatingChangeListener
import jalvebex.ui.SheetCallback
import jalvebex.ui.ResultHandler as StationLoadedHandler
import home.SystemBars
import jalvebex.ui.TimePickerClickListener as TimerDialogListener
import insets.InsetsHandler
import java.util.concurrent.TimeUnit
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlin.jvm.internal.Ref
import layout.SheetInsets
import mapping.Mappers
import app.network.ConnectivityReceiver
import androidx.core.view.ViewCompat
import app.playback.getPackageInfoCompat
import app.settings.SettingsFragment as OptionsFragment
import app.playback.PlaybackState
import player.Player
import com.google.firebase.crashlytics.FirebaseCrashlytics
import ru.jalvebex.car.CarModeActivity
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers as UiSchedulers
import org.koin.core.scope.Scope
import com.google.android.material.snackbar.Snackbar
import app.db2.StationRepository
import app.station.KeyHandler
import org.koin.android.ext.android.get
import support.Distribution
import support.Flavors
import app.player2.TypefaceCache
import ru.jalvebex.core.sync.SyncService as SyncLauncher
import androidx.core.text.HtmlCompat
import androidx.appcompat.view.ContextThemeWrapper as ThemeWrapper
import com.google.android.material.timepicker.MaterialTimePicker as TimePickerFragment
import com.google.android.material.timepicker.TimeFormat
import app.station.edit.EditStationDialogFragment as AddStationDialog
import app.station.edit.TimerDialogFragment as SleepTimerDialog
import app.station.edit.MainFragment as StationsFragment
import ui.StationsHost
import app.station.edit.TimePickerHost
import app.secureprefs.DensityHolder as Dimens
import app.secureprefs.SecurePreferences as Settings
import app.secureprefs.TimerCountDown as SleepCountDown
import androidx.appcompat.widget.AppCompatRatingBar as RatingView

class JalvebexActivity : AppCompatActivity(), StationsHost, ScopeHolder, TimePickerHost {

    /**
     * Holds the fragment screens and also anchors the snackbar shown when a deep link fails.
     */
    lateinit var container: View
    lateinit var bottomSheet: View
    lateinit var bottomSheetShadow: View
    lateinit var bottomSheetBehavior: BottomSheetBehavior<View>
    /**
     * True only when the activity was created without saved state; onResume passes it to the sync
     * once and then clears it.
     */
    var isFirstLaunch = false

    /**
     * Registered in registerConnectivityReceiver (from onStart) and unregistered in onStop, so
     * registrations stay paired.
     */
    val networkInfo: ConnectivityReceiver = ConnectivityReceiver()

    /**
     * Each lazy resolves through ActivityDependency with its own index, and callers cast the
     * value: 0 to Settings, 1 to SheetInsets, 2 to Player, 3 to StationRepository. SYNCHRONIZED
     * means concurrent first reads get one shared instance.
     */
    val preferences: Lazy<Any?> = lazy(LazyThreadSafetyMode.SYNCHRONIZED, ActivityDependency(this, 0))
    val shadowState: Lazy<Any?> = lazy(LazyThreadSafetyMode.SYNCHRONIZED, ActivityDependency(this, 1))
    val presenter: Lazy<Any?> = lazy(LazyThreadSafetyMode.SYNCHRONIZED, ActivityDependency(this, 2))
    val repository: Lazy<Any?> = lazy(LazyThreadSafetyMode.SYNCHRONIZED, ActivityDependency(this, 3))

    val disposables: DisposableGroup = DisposableGroup()

    @JvmField
    val scope: Lazy<Any?> = lazy(ActivityDependency(this, 4))

    /**
     * Added to the back-press dispatcher at the end of onCreate.
     */
    val onBackPressedCallback: BackCallback = BackCallback(this, 0)

    override fun getScope(): Scope {
        return scope.value as Scope
    }

    /**
     * onCreate routes its super.onCreate call through here, so this must run before any view
     * setup. The density saved in Dimens feeds the dp-to-pixel margins of the rating dialog.
     */
    fun setupAppState(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val displayMetrics = getResources().getDisplayMetrics()
        Dimens.density = displayMetrics.density

        isFirstLaunch = savedInstanceState == null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setupAppState(savedInstanceState)
        // The UI-mode lookup only runs on API 17 and up; older devices always take the phone path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            val manager = ContextCompat.getSystemService(getApplicationContext(), UiModeManager::class.java)
            val modeType = manager?.getCurrentModeType()
            val mode = when (modeType) {
                Configuration.UI_MODE_TYPE_CAR -> "CAR"
                Configuration.UI_MODE_TYPE_NORMAL -> "NORMAL"
                Configuration.UI_MODE_TYPE_TELEVISION -> "TELEVISION"
                else -> "UNDEFINED"
            }
            // Set before the television branch, so crash reports from both paths carry the UI
            // mode.
            FirebaseCrashlytics.getInstance().setCustomKey("ui_mode_type", mode)

            if (modeType == Configuration.UI_MODE_TYPE_TELEVISION) {
                // Television setup shows all stations and uses one bitrate; "high" is only written
                // when no preferred bitrate was stored, so an existing choice is kept.
                settings().putBoolean("SHOW_FAVORITES_ONLY", false)
                settings().putBoolean("SINGLE_BITRATE", true)
                if (settings().getStringOrDefault("PREFERRED_BITRATE", "").isEmpty()) {
                    settings().putString("PREFERRED_BITRATE", "high")
                }
                // CLEAR_TOP plus finish keeps this activity out of the stack, and the return skips
                // all phone setup below.
                startActivity(Intent(this, TelevisionActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                finish()
                return
            }
        }

        setContentView(R.layout.activity_jalvebex)
        val window = getWindow()
        val color = ContextCompat.getColor(this, R.color.primary_dark)
        window.setBackgroundDrawable(ColorDrawable(color))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Night mode is read from the uiMode night bits; at night the light-bar flags are
            // cleared, by day they are set.
            val isNightMode = (getResources().getConfiguration().uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                    Configuration.UI_MODE_NIGHT_YES
            val colorPrimaryDark = ContextCompat.getColor(this, R.color.primary_dark)
            window.setStatusBarColor(colorPrimaryDark)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                window.setNavigationBarColor(colorPrimaryDark)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (isNightMode) {
                    val controller = window.getInsetsController()
                    if (controller != null) {
                        SystemBars.clearLightBars(controller)
                    }
                } else {
                    val controller = window.getInsetsController()
                    if (controller != null) {
                        SystemBars.setLightBars(controller)
                    }
                }
            } else {
                // Before API 30 the light bars are bits in the decor view's flags. Example: at
                // night, flags AND NOT LIGHT_STATUS_BAR clears only that bit and keeps every other
                // flag.
                var flags = window.getDecorView().getSystemUiVisibility()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The light navigation bar flag only exists from API 26, so it is toggled only
                    // there.
                    flags = if (isNightMode) flags and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv() else flags or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                }
                flags = if (isNightMode) flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv() else flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                window.getDecorView().setSystemUiVisibility(flags)
            }
        }

        container = findViewById(R.id.container)
        val appName = findViewById<TextView>(R.id.app_name)
        appName.setText(R.string.app_name)
        appName.setTypeface(TypefaceCache.get(this, "fonts/RobotoCondensed-Bold.ttf"))

        bottomSheet = findViewById(R.id.slider_standalone)
        bottomSheetShadow = findViewById(R.id.bottom_sheet_shadow)
        // The sheet starts hidden; updateBottomSheetVisibility brings it up once playback leaves
        // NONE.
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet)
        bottomSheetBehavior.addBottomSheetCallback(SheetCallback(this, 0))
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN)

        // distinctUntilChanged drops repeated equal states, so the observer only sees real
        // transitions.
        val stateChanges = (presenter.value as Player).stateChanges().distinctUntilChanged()
            .observeOn(UiSchedulers.mainThread())
        disposables.add(
            stateChanges.subscribe(
                ConsumerAdapter(PlaybackStateObserver(this), 0),
                Callbacks.ON_ERROR,
                Callbacks.EMPTY_ACTION
            )
        )
        // Every built-in action bar element is turned off; the toolbar's own app_name text stands
        // in for the title.
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        val actionBar = getSupportActionBar()
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false)
            actionBar.setHomeButtonEnabled(false)
            actionBar.setDisplayShowHomeEnabled(false)
            actionBar.setDisplayUseLogoEnabled(false)
            actionBar.setDisplayShowTitleEnabled(false)
            actionBar.setDisplayShowCustomEnabled(false)
            actionBar.setElevation(0f)
        }

        // Only on a fresh start; after recreation the FragmentManager restores the existing
        // fragment.
        if (savedInstanceState == null) {
            val transaction = getSupportFragmentManager().beginTransaction()
            transaction.replace(R.id.container, StationsFragment())
            transaction.commit()

            // A stored AUTO_FORCE or AUTO_MODE opens car mode on top; onStart later clears
            // AUTO_MODE.
            if (settings().getBoolean("AUTO_FORCE", false) || settings().getBoolean("AUTO_MODE", false)) {
                val carMode = Intent(getApplicationContext(), CarModeActivity::class.java)
                startActivity(carMode)
            }

            // Auto-play only starts from NONE, so playback already under way is not restarted.
            if (settings().getBoolean("AUTO_PLAY", false) && (presenter.value as Player).currentState() == PlaybackState.NONE) {
                (presenter.value as Player).play()
            }
        }

        // The rating prompt is considered only on a fresh start whose intent was not a handled
        // deep link.
        if (!handleDeepLink(getIntent()) && savedInstanceState == null) {
            val currentTime = System.currentTimeMillis()
            // The first run stores the current time, so on that run the difference is 0 days.
            if (!settings().contains("FIRST_INSTALL_TIME")) settings().edit().putLong("FIRST_INSTALL_TIME", currentTime).apply()
            val diffInMillis = currentTime - settings().getLong("FIRST_INSTALL_TIME", currentTime)
            val daysInUse = TimeUnit.MILLISECONDS.toDays(diffInMillis)

            // Example: installed 46 days ago gives 46 × 86,400,000 ms, toDays returns 46, and the
            // prompt shows.
            if (daysInUse >= 45 && !settings().getBoolean("RATE_US", false)) {
                // The flag is saved before the dialog shows, so the prompt appears at most once
                // even if dismissed.
                settings().putBoolean("RATE_US", true)

                val context = ThemeWrapper(this, R.style.RateDialogTheme)

                val layout: ViewGroup = FrameLayout(context)
                val rating = RatingView(context, null)
                rating.setNumStars(5)
                // Five stars with a step of 1 allow whole ratings 1 to 5 only.
                rating.setStepSize(1.0f)

                val params = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                params.gravity = Gravity.CENTER_HORIZONTAL
                // dp values rounded half away from zero
                val top = 16.0f * Dimens.density
                // Example at density 2.625: top 42.0 rounds to 42, sides 63.0 to 63, bottom 21.0
                // to 21 pixels.
                params.topMargin = (if (top >= 0.0f) top + 0.5f else top - 0.5f).toInt()
                val side = 24.0f * Dimens.density
                params.leftMargin = (if (side >= 0.0f) side + 0.5f else side - 0.5f).toInt()
                params.rightMargin = params.leftMargin
                val bottom = 8.0f * Dimens.density
                params.bottomMargin = (if (bottom >= 0.0f) bottom + 0.5f else bottom - 0.5f).toInt()
                rating.setLayoutParams(params)

                val smile = TextView(context)
                smile.setTextSize(17f)
                smile.setTextColor(Color.WHITE)
                // The smile text reuses the rating's params object, so both take the same gravity
                // and margins in the frame.
                smile.setLayoutParams(params)

                layout.addView(smile)
                layout.addView(rating)

                // The buttons get no listeners here; DialogShowListener (index 0) and
                // RatingChangeListener wire the dialog's behavior.
                val dialog = MaterialAlertDialogBuilder(context)
                    .setTitle(R.string.title_rate)
                    .setView(layout)
                    .setPositiveButton(R.string.rate_now, null)
                    .setNegativeButton(R.string.rate_never, null)
                    .create()

                dialog.setOnShowListener(DialogShowListener(dialog, 0))
                rating.setOnRatingBarChangeListener(RatingChangeListener(dialog, rating, smile, this, context))
                dialog.show()
            }
        }

        // A picker restored after recreation carries no listener from the old instance, so one is
        // attached again (index 1; showTimePicker uses 0).
        val fragment = getSupportFragmentManager().findFragmentByTag("time_picker")
        if (fragment is TimePickerFragment) {
            fragment.addOnPositiveButtonClickListener(TimerDialogListener(this, fragment, 1))
        }

        getOnBackPressedDispatcher().addCallback(onBackPressedCallback)

        val coordinator = findViewById<CoordinatorLayout>(R.id.coordinator)
        val appBar = findViewById<AppBarLayout>(R.id.app_bar)
        // Insets go to InsetsHandler with index 1, which also receives the app bar.
        ViewCompat.setOnApplyWindowInsetsListener(coordinator, InsetsHandler(1, appBar, this))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing drops player-state, station-load and favourite subscriptions so no callback
        // reaches a destroyed activity.
        disposables.dispose()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A reused activity still handles deep links, but no rating prompt is considered here.
        handleDeepLink(intent)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.getItemId()
        if (itemId == R.id.action_support_channel) {
            openUrl("https://t.me/radiohelpdesk")
            return true
        }
        if (itemId == R.id.action_feedback) {
            // While finishing nothing is shown, and control falls through to the final return
            // true.
            if (!isFinishing()) {
                // The holder lets FeedbackShowListener read whichever text the dialog finally
                // shows.
                val text = Ref.ObjectRef<CharSequence>()
                val string = getString(R.string.support_dialog_message)
                // From API 24 HtmlCompat is used with legacy mode; below, the older Html.fromHtml.
                val spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    HtmlCompat.fromHtml(string, HtmlCompat.FROM_HTML_MODE_LEGACY)
                } else {
                    Html.fromHtml(string)
                }
                text.element = spanned
                val intent = Intent("android.intent.action.VIEW", Uri.parse("mailto:support@radio.example"))
                if (intent.resolveActivity(getPackageManager()) == null) {
                    // With no app to handle the mail intent, toString drops the HTML spans,
                    // leaving plain text.
                    text.element = text.element.toString()
                }
                val dialog = MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.title_support)
                    .setMessage(text.element)
                    .setPositiveButton(R.string.action_ok, DialogClickListener(this, 0))
                    .create()
                dialog.setOnShowListener(FeedbackShowListener(this, dialog, text))
                dialog.show()
                return true
            }
        } else {
            if (itemId == R.id.playerMode) {
                val carMode = Intent(this, CarModeActivity::class.java)
                startActivity(carMode)
                return true
            }
            if (itemId == R.id.action_about) {
                val appName = getString(R.string.app_name)
                // Title is the app name, a space and the installed versionName.
                val title = appName + " " + getPackageInfoCompat(getPackageManager(), getPackageName()).versionName
                val dialog = MaterialAlertDialogBuilder(this)
                    .setTitle(title)
                    .setMessage(R.string.about_message)
                    .create()
                // Builds other than the PLAY flavor get the extra show listener (index 1).
                if (!Flavors.isFlavor(settings(), Distribution.PLAY)) {
                    dialog.setOnShowListener(DialogShowListener(dialog, 1))
                }
                dialog.show()
                return true
            }
            if (itemId == R.id.settings) {
                val transaction = getSupportFragmentManager().beginTransaction()
                transaction.replace(R.id.container, OptionsFragment())
                transaction.addToBackStack(null)
                transaction.commit()
                return true
            }
            // Sleep timer is the one id handled after this block; every other unmatched id goes to
            // super.
            if (itemId != R.id.action_sleep_timer) {
                if (itemId == R.id.action_music) {
                    (presenter.value as Player).stop()
                    // From API 21 the task is also removed from recents; earlier only the activity
                    // finishes.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        finishAndRemoveTask()
                        return true
                    }
                    finish()
                    return true
                }
                if (itemId == R.id.action_vkontakte) {
                    val dialog = MaterialAlertDialogBuilder(this)
                        .setTitle(R.string.title_community)
                        .setMessage(R.string.message_community)
                        .setPositiveButton("vk.com/radiolisteners", DialogClickListener(this, 1))
                        .setNeutralButton("telegram.me/radiolisteners", DialogClickListener(this, 2))
                        .create()
                    // As in the about dialog, only non-PLAY builds attach show listener 1.
                    if (!Flavors.isFlavor(settings(), Distribution.PLAY)) {
                        dialog.setOnShowListener(DialogShowListener(dialog, 1))
                    }
                    dialog.show()
                    return true
                }
                return super.onOptionsItemSelected(item)
            }
            // The "timer" tag prevents a second dialog; with one already shown, control falls
            // through to return true.
            if (getSupportFragmentManager().findFragmentByTag("timer") == null) {
                SleepTimerDialog().show(getSupportFragmentManager(), "timer")
                return true
            }
        }
        return true
    }

    override fun onResume() {
        super.onResume()
        // A sync starts only when a network is present; a missing ConnectivityManager does not
        // block it.
        try {
            val cm = ContextCompat.getSystemService(getApplicationContext(), ConnectivityManager::class.java)
            if (cm != null) {
                val networkInfo = cm.getActiveNetworkInfo()
                if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
                    // Returning here keeps isFirstLaunch true, so a later resume with a network
                    // still reports the first launch.
                    return
                }
            }
        } catch (e: RuntimeException) {
            // Any RuntimeException from the lookup, such as a SecurityException, skips the sync
            // for this resume.
            return
        }

        SyncLauncher.start(getApplicationContext(), isFirstLaunch)
        this.isFirstLaunch = false
    }

    override fun onStart() {
        // registerConnectivityReceiver calls super.onStart itself, so onStart does not call it
        // directly.
        registerConnectivityReceiver()
        // Cleared after onCreate has already read AUTO_MODE.
        settings().putBoolean("AUTO_MODE", false)
    }

    override fun onStop() {
        super.onStop()
        unregisterReceiver(networkInfo)
    }

    fun settings(): Settings {
        // Throws ClassCastException if the index-0 dependency is not Settings.
        return preferences.value as Settings
    }

    fun handleDeepLink(intent: Intent): Boolean {
        val intentData = intent.getData()
        // Only links with the expected host and the path "/a" are handled; all others return
        // false.
        if (intentData != null && intentData.getHost() == "radio.example" && intentData.getPath() == "/a") {
            try {
                // Missing query parameters are stored as null in the dialog arguments.
                val stationName = intentData.getQueryParameter("n")
                val stationLogo = intentData.getQueryParameter("l")
                val stationPath = intentData.getQueryParameter("p")

                val args = Bundle().apply {
                    putString("NAME", stationName)
                    putString("LOGO", stationLogo)
                    putString("PATH", stationPath)
                }
                val dialog = AddStationDialog()
                dialog.setArguments(args)
                dialog.show(getSupportFragmentManager())
                return true
            } catch (e: Exception) {
                val view = container
                Snackbar.make(view, view.getResources().getText(R.string.message_oops), Snackbar.LENGTH_SHORT).show()
                return false
            }
        }
        return false
    }

    fun showBottomSheetShadow() {
        bottomSheetShadow.setAlpha(1.0f)
        val insets = shadowState.value as SheetInsets
        // Publishes the current peek height, then sets the bottom offset to the larger of peek and
        // base. Example: peek 180, base 120 gives 180. requireNotNull throws if either holds no
        // value.
        insets.peekHeight.onNext(bottomSheetBehavior.getPeekHeight())
        insets.bottomOffset.onNext(
            Math.max(requireNotNull(insets.peekHeight.value), requireNotNull(insets.baseHeight.value))
        )
    }

    fun hideBottomSheetShadow() {
        // Same insets update as showBottomSheetShadow, so offsets do not depend on shadow
        // visibility.
        bottomSheetShadow.setAlpha(0.0f)
        val insets = shadowState.value as SheetInsets
        insets.peekHeight.onNext(bottomSheetBehavior.getPeekHeight())
        insets.bottomOffset.onNext(
            Math.max(requireNotNull(insets.peekHeight.value), requireNotNull(insets.baseHeight.value))
        )
    }

    /** The sleep timer's "manual" option: a 24-hour time picker whose OK starts the timer. */
    override fun showTimePicker() {
        val picker = TimePickerFragment.Builder().setTimeFormat(TimeFormat.CLOCK_24H).build()
        // Index 0 here; onCreate attaches index 1 to a picker restored under the "time_picker"
        // tag.
        picker.addOnPositiveButtonClickListener(TimerDialogListener(this, picker, 0))
        picker.show(getSupportFragmentManager(), "time_picker")
    }

    fun startSleepTimer(hour: Int, minute: Int) {
        val timer = (presenter.value as Player).sleepTimer
        // Minutes are computed as Long, so the later unit conversions are done in Long. Example:
        // 1:30 gives 90 minutes, 5,400 seconds, 5,400,000 ms.
        val timeout = hour * 60L + minute
        if (timeout > 0L) {
            // Cancelling first leaves only one countdown running.
            timer.cancel()
            timer.durationSeconds = TimeUnit.MINUTES.toSeconds(timeout)
            timer.countDownTimer = SleepCountDown(timer, TimeUnit.MINUTES.toMillis(timeout)).start()
        } else {
            // A picked time of 0:00 only cancels a running timer.
            timer.cancel()
        }
    }

    fun loadStation(stationKey: String) {
        // Cached rows come from observeStation, mapped with Mappers.DEFAULT.
        val cached = (repository.value as StationRepository).observeStation(stationKey).map(Mappers.DEFAULT)
        val fetched = (repository.value as StationRepository).fetchStation(stationKey)
        // The fetch is tried first; if it finishes without a value, the first cached item is used,
        // and firstOrError fails when the cache stream completes without emitting. Everything runs
        // on io.
        val combined = fetched.switchIfEmpty(cached.firstOrError()).subscribeOn(Schedulers.io())
        val scheduler = UiSchedulers.mainThread()
        val observed = combined.observeOn(scheduler)
        // The result reaches StationLoadedHandler (index 0) on the main thread; errors go to
        // Callbacks.ON_ERROR.
        val disposable = observed.subscribe(ConsumerAdapter(StationLoadedHandler(0, this, stationKey)), Callbacks.ON_ERROR)
        disposables.add(disposable)
    }

    fun registerConnectivityReceiver() {
        // Runs the activity's super.onStart before registering.
        super.onStart()
        // The receiver listens for the connectivity-change broadcast action.
        val intentFilter = IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
        registerReceiver(networkInfo, intentFilter)
    }

    companion object {
        @JvmField
        val DEFAULT_INDEX = 0
    }

    /**
     * The player sheet is hidden while nothing plays or loads, and comes up collapsed as soon as
     * playback starts; an expanded or collapsed sheet keeps its state.
     */
    fun updateBottomSheetVisibility(state: PlaybackState) {
        if (state == PlaybackState.NONE) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN)
        } else if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED)
        }
    }

    /** Toggles the station's favourite flag, then confirms it with a snackbar (loadStation). */
    fun toggleFavorite(stationKey: String) {
        val toggle = (repository.value as StationRepository).toggleFavorite(stationKey)
            .subscribeOn(Schedulers.io())
            .observeOn(UiSchedulers.mainThread())
        // Once the toggle completes on io, the station is reloaded on the main thread.
        disposables.add(toggle.subscribe({ loadStation(stationKey) }, Callbacks.ON_ERROR))
    }

    /**
     * Deletes a custom station, with the account's cloud copy (StationKeyHandler), or takes a
     * listed one out of the favourites.
     */
    fun removeStation(stationKey: String) {
        // Keys starting with "+" or "*" go to the KeyHandler from Koin, and its result is
        // returned.
        if (stationKey.startsWith("+") || stationKey.startsWith("*")) return get<KeyHandler>().loadKey(stationKey)
        val remove = (repository.value as StationRepository).toggleFavorite(stationKey)
        // The toggle's completion is ignored, so it is not switched back to the main thread.
        disposables.add(remove.subscribeOn(Schedulers.io()).subscribe(Callbacks.EMPTY_ACTION, Callbacks.ON_ERROR))
    }

    fun openUrl(url: String) {
        val intent = Intent("android.intent.action.VIEW", Uri.parse(url))
        // When no app can open the URL, nothing happens.
        if (intent.resolveActivity(getPackageManager()) != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                startActivity(intent)
            } else {
                // Below API 19 the view intent is wrapped in a chooser with the title_chooser
                // string.
                startActivity(Intent.createChooser(intent, getString(R.string.title_chooser)))
            }
        }
    }
}
