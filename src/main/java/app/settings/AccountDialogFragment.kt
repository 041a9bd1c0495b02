package app.settings

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.preference.Preference
import app.station.edit.DialogButtonListener
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.auth.FirebaseAuth
import ru.jalvebex.R

/**
 * The signed-in account's dialog on the settings screen: sign out, or switch to another account.
 * DialogButtonListener (kind 1) acts on the chosen item.
 */
class AccountDialogFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val user = FirebaseAuth.getInstance().currentUser
        val items = arrayOf<CharSequence>(
            getString(R.string.settings_account_sign_out),
            getString(R.string.settings_account_switch)
        )
        return MaterialAlertDialogBuilder(requireContext())
            .setTitle(user?.email ?: user?.displayName ?: getString(R.string.settings_account))
            .setItems(items, DialogButtonListener(this, 1))
            .create()
    }

    fun accountClient(): AccountClient = AccountClient(this)
}

/**
 * The Google account side of signing out: forgets the Google account on this device, so the next
 * sign-in asks which account to use.
 */
class AccountClient(private val fragment: AccountDialogFragment) {
    private val context: Context = fragment.requireContext()

    private val googleClient = GoogleSignIn.getClient(context, GoogleSignInOptions.DEFAULT_SIGN_IN)

    fun signOut() {
        googleClient.signOut()
    }

    /** Signs out, then starts the sign-in again from the settings screen. */
    fun switchAccount() {
        googleClient.signOut()
        val settings = fragment.parentFragmentManager.fragments.firstOrNull { it is SettingsFragment } as SettingsFragment?
        settings?.findPreference<Preference>("ACCOUNT")?.let { settings.onDisplayPreferenceDialog(it) }
    }
}

/** The account the app is signed in with (Firebase Auth); clear() signs it out. */
class AccountStore(private val auth: FirebaseAuth) {
    val account
        get() = auth.currentUser

    fun clear() {
        auth.signOut()
    }
}

fun accountStore(): AccountStore = AccountStore(FirebaseAuth.getInstance())
