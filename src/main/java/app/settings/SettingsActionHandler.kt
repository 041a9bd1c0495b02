package app.settings

import B3.p_2
import a3.e_2
import a3.k_2
import android.content.Context
import androidx.activity.result.a_2
import androidx.activity.result.b_2
import androidx.preference.Preference
import app.jalvebex.media.ValueConverter
import app.observers.ObserverAction
import app.runnable.FragmentTask
import app.tasks.RunnableValue
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.api.j_2
import com.google.android.gms.common.api.r_2
import com.google.android.gms.common.internal.I
import app.executor.q_2
import r0.l_2

/**
 * One class serves several callbacks. kind selects the branch in a(), while k() and onFailure()
 * ignore it.
 */
class SettingsActionHandler(
    val fragment: SettingsFragment,
    val kind: Int
) : l_2, e_2, b_2 {
    override fun a(preference: Preference, newValue: Any) {
        when (kind) {
            0 -> {
                // Map the chosen option to a night mode value
                val mode = when (newValue) {
                    "auto_battery" -> 3
                    "follow_system" -> -1
                    "no" -> 1
                    else -> 2
                }
                // Any option other than the three listed maps to 2. The mode is passed on before
                // the option string is saved.
                q_2.k(mode)

                newValue.toString().also {
                    with(fragment) {
                        preferencesLazy.value.apply {
                            // The raw option string is stored, not the numeric mode.
                            putString("NIGHT_MODE", it)
                        }

                        // This runs after the new string is stored.
                        onNightModeChanged()
                    }
                }
            }
            2 -> {
                // When the session is not active, the change is ignored.
                if (fragment.signInLazy.value.isActive()) {
                    fragment.signInLazy.value.refresh()
                }
            }
            else -> {
                // Nothing is posted while c0 is null.
                fragment.c0?.post(FragmentTask(fragment, 16))
            }
        }
    }

    override fun k(result: Any) {
        // Throws ClassCastException if the result is not a_2.
        result as a_2

        val context = F5.l_2.l(fragment).a(null, null, Context::class) as Context

        // Read the sign-in result out of the returned intent
        val data = result.b
        val failure = Status.h
        // A missing intent fails with Status.h. A missing account uses the extra status, falling
        // back to Status.h. A present account always yields Status.f.
        val signInResult = if (data == null) {
            D2.c(null, failure)
        } else {
            val status = data.getParcelableExtra<Status>("googleSignInStatus")
            val account = data.getParcelableExtra<GoogleSignInAccount>("googleSignInAccount")
            if (account == null) {
                D2.c(null, status ?: failure)
            } else {
                D2.c(account, Status.f)
            }
        }
        val status = signInResult.a
        // The account is kept only when J() holds on the status.
        val account = if (status.J()) signInResult.b else null
        val task = if (account != null) F5.l_2.i(account) else F5.l_2.h(I.k(status))

        val converted = task.j(ValueConverter(fragment))
        val listener = RunnableValue(ObserverAction(context, 1), 18)
        converted.b(k_2.a, listener)
        // Failures of the converted task come back to onFailure() of a kind 1 handler.
        converted.a(k_2.a, SettingsActionHandler(fragment, 1))
    }

    override fun onFailure(e: Exception) {
        if (e is r_2) {
            val exception: j_2 = e
            val activity = fragment.V()
            val pendingIntent = exception.a.d
            // Let the user resolve the error through its pending intent
            if (pendingIntent != null) {
                I.g(pendingIntent)
                activity.startIntentSenderForResult(pendingIntent.intentSender, 57005,
                        null, 0, 0, 0)
            }
        } else {
            // Code 12501 returns quietly, with no report and no snackbar.
            if (e is j_2 && e.a.b == 12501) {
                return
            }
            fragment.accountLazy.value.report(e)
        }
        // The r_2 path also falls through to here. The snackbar is skipped while E is null.
        fragment.E?.let {
            p_2.f(it, "\u00af\\_(\u30c4)_/\u00af", -1).h()
        }
    }
}
