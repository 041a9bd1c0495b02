package app.secureprefs

import android.os.CountDownTimer

/**
 * Counts [timer] down over [millis], once a second. At the end the timer is cleared, then its
 * action runs.
 */
class TimerCountDown(val timer: TimerState, millis: Long) : CountDownTimer(millis, 1000L) {
    override fun onTick(millisUntilFinished: Long) {
        timer.remainingSeconds = millisUntilFinished / 1000L
    }

    override fun onFinish() {
        timer.activeTask = null
        timer.remainingSeconds = 0
        timer.action()
    }
}
