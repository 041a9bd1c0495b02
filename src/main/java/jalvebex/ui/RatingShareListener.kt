package jalvebex.ui

import android.view.View
import androidx.appcompat.view.ContextThemeWrapper as ThemedContext
import home.sendEmail
import kotlin.math.roundToInt
import ru.jalvebex.JalvebexActivity

class RatingShareListener(
    val activity: JalvebexActivity,
    val rating: Float,
    val target: ThemedContext
): View.OnClickListener
{
    override fun onClick(view: View)
    {
        val context = activity

        val baseContext = activity

        val str = context.getString(2131951919)

        val format = baseContext.getString(2131951956, java.lang.Integer.toString(rating.roundToInt()))

        sendEmail(target, str, format)
    }
}
