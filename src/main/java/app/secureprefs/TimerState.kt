package app.secureprefs

import android.os.CountDownTimer

/**
 * The sleep timer: [action] runs when a countdown started on it finishes. At most one countdown
 * runs; callers cancel the old one before they start another.
 */
class TimerState(val action: () -> Unit) {
    /** The length of the running countdown, in seconds. */
    @JvmField
    var durationSeconds: Long = 0

    /** The seconds left, as of the last tick. */
    @JvmField
    var remainingSeconds: Long = 0

    /** The running countdown, or null when none runs. */
    @JvmField
    var activeTask: CountDownTimer? = null

    var countDownTimer: CountDownTimer?
        get() = activeTask
        set(value) {
            activeTask = value
        }

    fun cancel() {
        activeTask?.cancel()
        activeTask = null
        remainingSeconds = 0
    }

    // Playback stopping ends the timer too.
    fun stop() = cancel()
}
