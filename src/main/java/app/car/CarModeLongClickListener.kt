package app.car

import android.view.View
import ru.jalvebex.car.CarModeActivity

/**
 * A long press on the car screen's close button stops playback and closes the app's screens,
 * where a short tap only closes the car screen.
 */
class CarModeLongClickListener(private val activity: CarModeActivity) : View.OnLongClickListener {
    override fun onLongClick(view: View): Boolean {
        activity.getPlaybackModel().stop()
        activity.finishAffinity()
        return true
    }
}
