/*
 * Handles clicks for two dialogs, chosen by kind. Kind 0 cancels a TimerState. Any other kind
 * treats the target as an AccountDialogFragment and acts on the list item that was picked.
 */
package app.station.edit

import android.content.DialogInterface
import app.secureprefs.TimerState
import app.settings.AccountDialogFragment
import app.settings.accountStore

class DialogButtonListener(
    private val target: Any,
    private val kind: Int,
) : DialogInterface.OnClickListener {

    override fun onClick(
        di: DialogInterface,
        i: Int,
    ) {
        when (kind) {
            0 -> (target as TimerState).cancel()

            else -> {
                val fragment = target as AccountDialogFragment
                // i is the index of the chosen list item
                when (i) {
                    0 -> {
                        // Both handled items clear account storage before calling the client, so
                        // sign-out and account switching start from an empty store; indexes other
                        // than 0 and 1 do nothing.
                        accountStore().clear()
                        fragment.accountClient().signOut()
                    }

                    1 -> {
                        accountStore().clear()
                        fragment.accountClient().switchAccount()
                    }
                }
            }
        }
    }
}
