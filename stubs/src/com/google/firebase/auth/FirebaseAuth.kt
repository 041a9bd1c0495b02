// Stand-in for Firebase Auth (com.google.firebase.auth), which no registry here serves. It signs
// nobody in by itself: a user exists only after signInWithCredential with a Google ID token.
// The user is read from the token as Firebase does: a JWT's payload gives uid (sub), email, name
// and picture (the signature is not checked here); any other token is taken as the uid itself.
// The signed-in user lives in this process only.
package com.google.firebase.auth

import android.net.Uri
import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

open class AuthCredential(val provider: String)

class GoogleAuthCredential internal constructor(val idToken: String?, val accessToken: String?) :
    AuthCredential(GoogleAuthProvider.PROVIDER_ID)

object GoogleAuthProvider {
    const val PROVIDER_ID = "google.com"

    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential =
        GoogleAuthCredential(idToken, accessToken)
}

class FirebaseUser internal constructor(
    val uid: String,
    val email: String?,
    val displayName: String?,
    val photoUrl: Uri?,
    val providerId: String
)

class AuthResult internal constructor(val user: FirebaseUser?)

class FirebaseAuthInvalidCredentialsException(message: String) : Exception(message)

class FirebaseAuth private constructor() {
    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    private val listeners = CopyOnWriteArrayList<AuthStateListener>()

    /** Like Firebase, a new listener is told the current state at once. */
    fun addAuthStateListener(listener: AuthStateListener) {
        listeners += listener
        listener.onAuthStateChanged(this)
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners -= listener
    }

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val token = (credential as? GoogleAuthCredential)?.idToken
        if (token.isNullOrEmpty()) {
            return Tasks.forException(FirebaseAuthInvalidCredentialsException("No ID token"))
        }
        val user = userFromToken(token)
        currentUser = user
        notifyListeners()
        return Tasks.forResult(AuthResult(user))
    }

    fun signOut() {
        currentUser = null
        notifyListeners()
    }

    private fun notifyListeners() {
        listeners.forEach { it.onAuthStateChanged(this) }
    }

    private fun userFromToken(token: String): FirebaseUser {
        val parts = token.split('.')
        val claims = if (parts.size == 3) {
            runCatching {
                JSONObject(String(Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)))
            }.getOrNull()
        } else null
        if (claims == null) return FirebaseUser(token, null, null, null, GoogleAuthProvider.PROVIDER_ID)
        return FirebaseUser(
            claims.optString("sub", token),
            claims.optString("email").ifEmpty { null },
            claims.optString("name").ifEmpty { null },
            claims.optString("picture").ifEmpty { null }?.let(Uri::parse),
            GoogleAuthProvider.PROVIDER_ID
        )
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
