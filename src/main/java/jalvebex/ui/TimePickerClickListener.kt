/*
 * On click, starts the activity's sleep timer with the hour and minute currently set in the time
 * picker; every kind starts the timer the same way.
 */
package jalvebex.ui

import android.view.View
import com.google.android.material.timepicker.MaterialTimePicker as TimePicker
import ru.jalvebex.JalvebexActivity

class TimePickerClickListener(
    val activity: JalvebexActivity,
    val timePicker: TimePicker,
    val kind: Int
): View.OnClickListener
{
    override fun onClick(view: View)
    {
        when (kind)
        {
            0 ->
            {
                activity.startSleepTimer(timePicker.hour, timePicker.minute)
            }
            else ->
            {
                activity.startSleepTimer(timePicker.hour, timePicker.minute)
            }
        }
    }
}
