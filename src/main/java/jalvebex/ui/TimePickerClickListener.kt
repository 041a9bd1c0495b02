package jalvebex.ui

import android.view.View
import app.input.TimePicker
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
                val i = timePicker.selectedTime
                activity.startSleepTimer(i.hours, i.minutes)
            }
            else ->
            {
                val i = timePicker.selectedTime
                activity.startSleepTimer(i.hours, i.minutes)
            }
        }
    }
}
