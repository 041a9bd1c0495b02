package app.settings

import com.google.android.material.snackbar.Snackbar
import com.google.android.gms.tasks.OnFailureListener
import android.content.Context
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.preference.Preference
import app.model.SettingsViewModel
import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import androidx.appcompat.app.AppCompatDelegate
import ru.jalvebex.R
import ru.jalvebex.core.sync.SyncService

/**
 * One class serves several callbacks. kind selects the branch in onPreferenceChange(), while
 * onActivityResult() and onFailure() ignore it.
 */
class SettingsActionHandler(
    val fragment: SettingsFragment,
    val kind: Int
) : Preference.OnPreferenceChangeListener, OnFailureListener, ActivityResultCallback<ActivityResult> {
    override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
        when (kind) {
            0 -> {
                // Map the chosen option to a night mode value
                val mode = when (newValue) {
                    "auto_battery" -> AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY
                    "follow_system" -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
                    "no" -> AppCompatDelegate.MODE_NIGHT_NO
                    else -> AppCompatDelegate.MODE_NIGHT_YES
                }
                // Any option other than the three listed maps to MODE_NIGHT_YES. The mode is passed on before
                // the option string is saved.
                AppCompatDelegate.setDefaultNightMode(mode)

                newValue.toString().also {
                    with(fragment) {
                        preferencesLazy.value.apply {
                            // The raw option string is stored, not the numeric mode.
                            putString("NIGHT_MODE", it)
                        }

                        // This runs after the new string is stored.
                        updateNightModeSummary()
                    }
                }
            }
            2 -> {
                // When nothing plays, the change is ignored; else the station restarts in the
                // quality the setting now picks.
                if (fragment.playbackLazy.value.observePlaybackState().blockingFirst().isActive()) {
                    fragment.playbackLazy.value.play()
                }
            }
            else -> {
                // NETWORK_LOG_LEVEL: the preference stores the new level.
            }
        }
        return true
    }

    override fun onActivityResult(result: ActivityResult) {
        val context = fragment.requireContext().applicationContext

        // Read the sign-in result out of the returned intent
        val data = result.data
        val task = GoogleSignIn.getSignedInAccountFromIntent(data)

        // The Google account's ID token signs in to Firebase; an account without one makes
        // requireNotNull throw IllegalArgumentException.
        val converted = task.onSuccessTask { account: GoogleSignInAccount ->
            FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(requireNotNull(account.idToken), null))
        }
        val viewModel = ViewModelProvider(fragment.requireActivity()).get(SettingsViewModel::class.java)
        // Once signed in, the sync brings the account's stations from the cloud store.
        converted.addOnSuccessListener {
            SyncService.start(context, true)
            viewModel.messages.onNext(context.getString(R.string.settings_account_signed_in))
        }
        // Failures of the converted task come back to onFailure() of a kind 1 handler.
        converted.addOnFailureListener(SettingsActionHandler(fragment, 1))
    }

    override fun onFailure(e: Exception) {
        if (e is ResolvableApiException) {
            val activity = fragment.requireActivity()
            val pendingIntent = e.resolution
            // Let the user resolve the error through its pending intent
            if (pendingIntent != null) {
                activity.startIntentSenderForResult(pendingIntent.intentSender, 57005,
                        null, 0, 0, 0)
            }
        } else {
            // Code 12501 returns quietly, with no report and no snackbar.
            if (e is ApiException && e.statusCode == 12501) {
                return
            }
            fragment.errorHandlerLazy.value.report(e)
        }
        // The resolution path also falls through to here. The snackbar is skipped while there is no view.
        fragment.view?.let {
            Snackbar.make(it, "\u00af\\_(\u30c4)_/\u00af", Snackbar.LENGTH_SHORT).show()
        }
    }
}
