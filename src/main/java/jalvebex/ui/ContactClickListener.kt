/*
 * Handles a choice in the contact dialog. Kind 0 opens a feedback email prefilled with the
 * installed version name, kind 1 opens one community link, and any other kind opens the other.
 */
package jalvebex.ui

import android.content.DialogInterface
import app.playback.getPackageInfoCompat
import home.sendEmail
import ru.jalvebex.JalvebexActivity

class ContactClickListener(val activity: JalvebexActivity, val kind: Int): DialogInterface.OnClickListener
{
    // which, the pressed button, is ignored; only kind decides the action.
    override fun onClick(dialog: DialogInterface, which: Int)
    {
        when (kind)
        {
            0 ->
            {
                val packageManager = activity.getPackageManager()
                val packageName = activity.getPackageName()
                val packageInfo = getPackageInfoCompat(packageManager, packageName)
                // Body example: version 1.0 gives "Version: 1.0" followed by two line breaks,
                // where the user's text goes.
                val sb = StringBuilder("Version: ")
                val str = packageInfo.versionName
                sb.append(str)
                sb.append("\n\n")
                sendEmail(activity, "[radioapp - android] Feedback", sb.toString())
            }
            1 -> activity.openUrl("https://vk.com/radioappclub")
            else -> activity.openUrl("https://telegram.me/radioappclub")
        }
    }
}
