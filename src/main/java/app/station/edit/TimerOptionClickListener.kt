/*
 * Handles a pick in the timer dialog: a positive minute count restarts the countdown, and any
 * other value asks the host activity for a time picker.
 */
package app.station.edit

import android.content.DialogInterface
import app.secureprefs.TimerCountDown
import app.secureprefs.TimerState
import java.util.concurrent.TimeUnit

class TimerOptionClickListener(
    private val timeOptions: List<Pair<String, Int>>,
    private val timer: TimerState,
    private val owner: TimerDialogFragment,
) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
        val minutes = timeOptions[i].second
        if (minutes > 0) {
            val duration = minutes.toLong()
            // Example: 15 minutes gives durationSeconds 900 and a 900000 ms countdown; the
            // previous countdown is cancelled first.
            timer.cancel()
            val unit = TimeUnit.MINUTES
            timer.durationSeconds = unit.toSeconds(duration)
            val durationMillis = unit.toMillis(duration)
            timer.countDownTimer = TimerCountDown(timer, durationMillis).start()
            return
        }
        // Any other option lets the user pick a custom time
        val activity = owner.activity
        // Nothing happens if the activity is missing or is not a TimePickerHost.
        if (activity is TimePickerHost) {
            activity.showTimePicker()
        }
    }
}
