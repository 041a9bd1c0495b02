/*
 * Dialog preference that keeps an auth-state listener registered with FirebaseAuth only while it
 * is attached to a preference hierarchy. onAttached builds an AuthStateListener for this
 * preference and registers it, onDetached unregisters it, and authListener holds the registered
 * instance between the two calls. Binding adds the shared PreferenceUtils styling.
 */
package ru.jalvebex.ui.settings

import android.content.Context
import android.util.AttributeSet
import androidx.annotation.Keep
import androidx.preference.DialogPreference
import androidx.preference.PreferenceViewHolder
import app.settings.AuthStateListener
import com.google.firebase.auth.FirebaseAuth.Companion.getInstance as firebaseAuth

class AccountPreference : DialogPreference {
    private var authListener: AuthStateListener? = null

    @Keep
    constructor(context: Context) : super(context, null)

    @Keep
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    @Keep
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr, 0)

    @Keep
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    override fun onAttached() {
        super.onAttached()
        // Drops a listener left from an earlier attach, so repeated onAttached calls never leave
        // two registered.
        authListener?.let { firebaseAuth().removeAuthStateListener(it) }
        val listener = AuthStateListener(this)
        firebaseAuth().addAuthStateListener(listener)
        authListener = listener
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        PreferenceUtils.applyJalvebexStyle(this, holder)
    }

    override fun onDetached() {
        super.onDetached()
        authListener?.let { firebaseAuth().removeAuthStateListener(it) }
        authListener = null
    }
}
