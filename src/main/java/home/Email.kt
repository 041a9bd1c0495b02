package home

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Opens the mail app on a message to the support address with [subject] and [body]. Nothing
 * happens when no app handles mailto links.
 */
fun sendEmail(context: Context, subject: String, body: String) {
    val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@radio.example"))
    intent.putExtra(Intent.EXTRA_SUBJECT, subject)
    intent.putExtra(Intent.EXTRA_TEXT, body)
    if (intent.resolveActivity(context.packageManager) != null) {
        context.startActivity(intent)
    }
}
