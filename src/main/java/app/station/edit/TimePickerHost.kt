package app.station.edit

/**
 * An activity that can show the sleep timer's time picker (the timer dialog's "manual" option).
 */
interface TimePickerHost {
    fun showTimePicker()
}
