/*
 * Builds the settings screen from the root preference XML, gives each preference its icon and
 * change or click listener, and fills the two span-count lists from the stored values in
 * SecurePreferences. Services come from ServiceLookup through lazy delegates, and the view model
 * is shared with the host activity. onCreatePreferences sets up the preferences, and onViewCreated
 * then adds the Done menu and shows view-model messages as toasts until onDestroyView clears them.
 * Tapping the account preference opens the account dialog when an account is stored, otherwise it
 * starts Google sign-in through a launcher registered when the fragment is built.
 */
package app.settings

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.MenuProvider
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.model.SettingsViewModel
import app.preferences.PreferenceEntries
import io.reactivex.rxjava3.disposables.CompositeDisposable as DisposableSet
import io.reactivex.rxjava3.kotlin.plusAssign
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import app.errors.ErrorHandler
import app.playback.PlaybackCallback
import app.secureprefs.SecurePreferences
import ru.jalvebex.R

class SettingsFragment : PreferenceFragmentCompat(), MenuProvider {
    /**
     * The lookup runs once, on the first read of value, and its result is cast; a result of
     * another type throws ClassCastException at that first read.
     */
    val preferencesLazy = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        ServiceLookup(this, 1).invoke() as SecurePreferences
    }
    /**
     * Scoped to the activity, so other fragments of the same activity get this same view model
     * instance, and it outlives this fragment's view.
     */
    private val viewModelLazy = lazy {
        ViewModelProvider(requireActivity()).get(SettingsViewModel::class.java)
    }
    val errorHandlerLazy = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        ServiceLookup(this, 2).invoke() as ErrorHandler
    }
    val playbackLazy = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        ServiceLookup(this, 3).invoke() as PlaybackCallback
    }
    /**
     * Set in onCreatePreferences; calling updateNightModeSummary before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var nightMode: Preference
    private val disposables = DisposableSet()
    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the fragment reaches the CREATED state.
     */
    private val signInLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        SettingsActionHandler(this, 4)
    )

    override fun onDestroyView() = super.onDestroyView().also {
        // clear keeps the set usable, so a recreated view can add new subscriptions, which dispose
        // would not allow.
        disposables.clear()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Passing viewLifecycleOwner removes the provider when the view is destroyed, so returning
        // to this screen does not add a second provider.
        requireActivity().addMenuProvider(this, viewLifecycleOwner)
        ActivityCompat.requireViewById<View>(requireActivity(), R.id.miniplayer_layout).isVisible = true
        // Each message goes to showToast until onDestroyView clears the subscription.
        disposables += viewModelLazy.value.messages.subscribe {
            showToast(it)
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.root, rootKey)
        // findPreferenceNonNull throws if the key is missing from the XML, so every key below must
        // exist there.
        nightMode = findPreferenceNonNull("NIGHT_MODE").also {
            it.icon = ContextCompat.getDrawable(it.context, R.drawable.ic_brightness_medium_24)
        }
        nightMode.onPreferenceChangeListener = SettingsActionHandler(this, 0)
        findPreferenceNonNull("ACCOUNT").also {
            it.icon = ContextCompat.getDrawable(it.context, R.drawable.ic_person_24)
        }
        // SINGLE_BITRATE is looked up twice, once here for its listener and again further down for
        // its icon; both reach the same preference.
        findPreferenceNonNull("SINGLE_BITRATE").also {
            it.onPreferenceChangeListener = SettingsActionHandler(this, 2)
        }
        // The key is the first element of the entry pair, cast to String.
        findPreferenceNonNull(PreferenceEntries.NETWORK_LOG_LEVEL.first as String).also {
            it.icon = ContextCompat.getDrawable(it.context, R.drawable.ic_perm_data_setting_24)
            it.onPreferenceChangeListener = SettingsActionHandler(this, 3)
        }
        findPreferenceNonNull("LOCK_SCREEN_LOGO").also {
            it.icon = ContextCompat.getDrawable(it.context, R.drawable.ic_lock_screen_24)
        }
        findPreferenceNonNull("COVER").also {
            it.icon = ContextCompat.getDrawable(it.context, R.drawable.ic_low_priority_24)
        }
        findPreferenceNonNull("SINGLE_BITRATE").also {
            it.icon = ContextCompat.getDrawable(it.context, R.drawable.ic_high_quality_24)
        }
        findPreferenceNonNull("STOP_WITH_TASK").also {
            it.icon = ContextCompat.getDrawable(it.context, R.drawable.ic_exit_to_app_24)
        }
        findPreferenceNonNull("AUDIO_BECOMING_NOISY").also {
            it.icon = ContextCompat.getDrawable(it.context, R.drawable.ic_headset_off_24)
        }
        findPreferenceNonNull("START_ON_BOOT").also {
            it.icon = ContextCompat.getDrawable(it.context, R.drawable.ic_power_24)
        }
        findPreferenceNonNull("AUTO_PLAY").also {
            it.icon = ContextCompat.getDrawable(it.context, R.drawable.ic_play_arrow_24)
        }
        findPreferenceNonNull("AUTO_FORCE").also {
            it.icon = ContextCompat.getDrawable(it.context, R.drawable.ic_autorenew_24)
        }
        findPreferenceNonNull(PreferenceEntries.PARALLAX_AMOUNT.first as String).also {
            it.icon = ContextCompat.getDrawable(it.context, R.drawable.ic_wallpaper_24)
        }
        findPreferenceNonNull("SPAN_COUNT").also {
            it.icon = ContextCompat.getDrawable(it.context, R.drawable.ic_apps_24)
            val listPreference = it as ListPreference
            val default = resources.getInteger(R.integer.span_count_default)
            // A missing or non-numeric stored value falls back to the resource default: for
            // example, "abc" gives null from toIntOrNull, so default is used, and a stored "1" is
            // raised to "2" below.
            val spanCount = preferencesLazy.value.getString("SPAN_COUNT", default.toString())
                ?.toIntOrNull() ?: default
            // At least two columns
            listPreference.value = spanCount.coerceAtLeast(2).toString()
            it.onPreferenceChangeListener = DebugInfoCopier(it, this, 0)
            // The summary shows the display label at the same index as the current value.
            listPreference.summary = resources.getString(
                R.string.span_count_summary_template,
                listPreference.entries[listPreference.findIndexOfValue(listPreference.value)]
            )
        }
        findPreferenceNonNull("SPAN_COUNT_LANDSCAPE").also {
            it.icon = ContextCompat.getDrawable(it.context, R.drawable.ic_art_track_24)
            val listPreference = it as ListPreference
            // Unlike SPAN_COUNT, the stored value is used as is, with no numeric parsing or lower
            // bound.
            listPreference.value = preferencesLazy.value.getString("SPAN_COUNT_LANDSCAPE", "")
            it.onPreferenceChangeListener = DebugInfoCopier(it, this, 1)
            listPreference.summary = resources.getString(
                R.string.span_count_landscape_summary_template,
                listPreference.entries[listPreference.findIndexOfValue(listPreference.value)]
            )
        }
        findPreferenceNonNull("DEBUG_INFO").also {
            it.onPreferenceClickListener = DebugInfoCopier(it, this, 2)
        }
        // Runs last, after nightMode has been set above.
        updateNightModeSummary()
    }

    override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
        // Clearing first removes any items already in the menu, so only the Done item is shown.
        menu.clear()
        menu.add(
            Menu.NONE, R.id.options_menu_done, Menu.NONE, R.string.options_menu_done
        ).run {
            icon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_done_24)
            setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
    }

    override fun onPrepareMenu(menu: Menu) {
    }

    override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
        return when (menuItem.itemId) {
            R.id.options_menu_done -> {
                // Done returns to the previous back stack entry instead of finishing the activity.
                parentFragmentManager.popBackStack()
                true
            }
            else -> false
        }
    }

    override fun onMenuClosed(menu: Menu) {
    }

    override fun onDisplayPreferenceDialog(preference: Preference) {
        when (preference.key) {
            "ACCOUNT" -> when {
                // The tag check keeps a second account dialog from opening while one with the tag
                // ACCOUNT is already in the fragment manager.
                accountStore().account != null -> when (parentFragmentManager.findFragmentByTag("ACCOUNT")) {
                    null -> AccountDialogFragment()
                        .show(parentFragmentManager, "ACCOUNT")
                }
                else -> {
                    // Asking for an ID token with the web client ID makes the sign-in result carry
                    // one; the result goes to the SettingsActionHandler registered with
                    // signInLauncher.
                    val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(getString(R.string.google_web_client_id))
                        .requestEmail()
                        .build()
                    val intent = GoogleSignIn.getClient(requireActivity(), options).signInIntent
                    signInLauncher.launch(intent)
                }
            }
            else -> super.onDisplayPreferenceDialog(preference)
        }
    }

    /**
     * requireNotNull throws IllegalArgumentException when the preference manager, the screen or
     * the key is missing.
     */
    private fun findPreferenceNonNull(sequence: CharSequence): Preference =
        requireNotNull(preferenceManager?.preferenceScreen?.findPreference<Preference>(sequence))

    /**
     * The values and summaries arrays pair up by index: a stored value at index 1 of the values
     * array gets summaries[1]. When the value is not found (index -1) or the summaries array is
     * shorter, the summary stays unchanged. Without a stored value, "yes" is looked up.
     */
    fun updateNightModeSummary() {
        val night_mode = preferencesLazy.value.getString(nightMode.key, "yes")
        val night_mode_values = resources.getStringArray(R.array.night_mode_values)
        val night_mode_summaries = resources.getStringArray(R.array.night_mode_summaries)
        val indexOf = night_mode_values.indexOf(night_mode)
        if (indexOf in 0 until night_mode_summaries.size) {
            nightMode.summary = night_mode_summaries[indexOf]
        }
    }
}
