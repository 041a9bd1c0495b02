/*
 * On click, emails feedback whose body embeds the user's rating rounded to a whole number, e.g.
 * 3.5 becomes 4 and 4.4 becomes 4.
 */
package jalvebex.ui

import android.view.View
import androidx.appcompat.view.ContextThemeWrapper as ThemedContext
import home.sendEmail
import kotlin.math.roundToInt
import ru.jalvebex.JalvebexActivity
import ru.jalvebex.R

class RatingShareListener(
    val activity: JalvebexActivity,
    val rating: Float,
    val target: ThemedContext
): View.OnClickListener
{
    override fun onClick(view: View)
    {
        val subject = activity.getString(R.string.rate_feedback_subject)

        val body = activity.getString(R.string.rate_feedback_body, java.lang.Integer.toString(rating.roundToInt()))

        // The mail is started from the themed context target rather than from the activity.
        sendEmail(target, subject, body)
    }
}
