/*
 * On click, posts a DelayedPlay for the station to the given view 300 ms later instead of running
 * it at once.
 */
package jalvebex.ui

import android.view.View
import home.DelayedPlay
import ru.jalvebex.JalvebexActivity

class DelayedPlayListener(
    val view: View,
    val activity: JalvebexActivity,
    val stationKey: String
): View.OnClickListener
{
    override fun onClick(clicked: View)
    {
        val runnable = DelayedPlay(5, activity, stationKey)
        view.postDelayed(runnable, 300)
    }
}
