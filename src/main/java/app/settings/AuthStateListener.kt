package app.settings

import androidx.preference.Preference
import com.google.firebase.auth.FirebaseAuth
import ru.jalvebex.R

/**
 * Keeps the account row up to date: the signed-in user's name and e-mail, or that nobody is
 * signed in.
 */
class AuthStateListener(val preference: Preference) : FirebaseAuth.AuthStateListener {
    override fun onAuthStateChanged(auth: FirebaseAuth) {
        val user = auth.currentUser
        val context = preference.context
        if (user == null) {
            preference.title = context.getString(R.string.settings_account)
            preference.summary = context.getString(R.string.settings_account_signed_out)
        } else {
            preference.title = user.displayName ?: user.email ?: context.getString(R.string.settings_account)
            preference.summary = user.email?.takeIf { it != preference.title } ?: context.getString(R.string.settings_account_signed_in)
        }
    }
}
