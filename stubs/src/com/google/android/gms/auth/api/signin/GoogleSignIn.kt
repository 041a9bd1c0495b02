// Stand-in for Google Sign-In (play-services-auth: served, but its play-services-base is not). It signs
// nobody in by itself: the sign-in intent reaches no screen here, and an account comes back only
// when whoever answers that intent (a test) puts a GoogleSignInAccount under
// EXTRA_ACCOUNT into the result data.
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GoogleSignInAccount(
    val id: String?,
    val idToken: String?,
    val email: String?,
    val displayName: String?
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(idToken)
        dest.writeString(email)
        dest.writeString(displayName)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<GoogleSignInAccount> {
            override fun createFromParcel(source: Parcel) =
                GoogleSignInAccount(source.readString(), source.readString(), source.readString(), source.readString())

            override fun newArray(size: Int) = arrayOfNulls<GoogleSignInAccount>(size)
        }
    }
}

class GoogleSignInOptions private constructor(
    val serverClientId: String?,
    val requestsEmail: Boolean
) {
    class Builder(options: GoogleSignInOptions) {
        private var serverClientId = options.serverClientId
        private var requestsEmail = options.requestsEmail

        fun requestIdToken(serverClientId: String): Builder = apply { this.serverClientId = serverClientId }

        fun requestEmail(): Builder = apply { requestsEmail = true }

        fun build(): GoogleSignInOptions = GoogleSignInOptions(serverClientId, requestsEmail)
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions(null, false)
    }
}

class GoogleSignInClient internal constructor(
    private val context: Context,
    val options: GoogleSignInOptions
) {
    val signInIntent: Intent
        get() = Intent(GoogleSignIn.ACTION_SIGN_IN)
            .putExtra(GoogleSignIn.EXTRA_CLIENT_ID, options.serverClientId)

    /** Forgets the account last signed in on this device. */
    fun signOut(): Task<Void?> {
        GoogleSignIn.lastAccount = null
        return Tasks.forResult<Void?>(null)
    }

    fun revokeAccess(): Task<Void?> = signOut()
}

object GoogleSignIn {
    const val ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN"
    const val EXTRA_CLIENT_ID = "serverClientId"
    const val EXTRA_ACCOUNT = "googleSignInAccount"
    const val EXTRA_STATUS_CODE = "googleSignInStatusCode"

    @Volatile
    internal var lastAccount: GoogleSignInAccount? = null

    @JvmStatic
    fun getClient(activity: Activity, options: GoogleSignInOptions) = GoogleSignInClient(activity, options)

    @JvmStatic
    fun getClient(context: Context, options: GoogleSignInOptions) = GoogleSignInClient(context, options)

    @JvmStatic
    fun getLastSignedInAccount(context: Context): GoogleSignInAccount? = lastAccount

    /**
     * The account in the sign-in result, or an ApiException: the result's status code, else 8
     * (internal error) when there is no data or no account.
     */
    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val account = data?.getParcelableExtra<GoogleSignInAccount>(EXTRA_ACCOUNT)
        if (account == null) {
            val code = data?.getIntExtra(EXTRA_STATUS_CODE, 8) ?: 8
            return Tasks.forException(ApiException(Status(code)))
        }
        lastAccount = account
        return Tasks.forResult(account)
    }
}
