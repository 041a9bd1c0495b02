/*
 * Drives the sleep-timer menu of a MenuScreen under Robolectric. It checks that a chosen time
 * stops playback, that cancelling or replacing a timer keeps playback going, and that stopping
 * playback clears the timer. Each test starts a station with playing(), opens the dialog with
 * timerDialog(), taps a choice with choose() and moves time with later(). Time only moves when
 * later() idles the main looper, so the order of choose, later and the assertions decides what the
 * timer has seen.
 */
package ru.jalvebex.menu

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import app.playback.PlaybackController
import app.playback.PlaybackState
import app.station.edit.TimerDialogFragment
import com.google.android.material.timepicker.MaterialTimePicker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Shadows.shadowOf
import ru.jalvebex.AppTestRunner
import ru.jalvebex.Host
import ru.jalvebex.R
import java.time.Duration

@RunWith(AppTestRunner::class)
class SleepTimerTest {
    /**
     * Fetches the controller from Koin and requires that playing "Stub Alpha FM" from the screen
     * starts the "alpha" station; the controller is returned so the test can read its
     * playbackState later.
     */
    private fun MenuScreen.playing(): PlaybackController {
        val controller: PlaybackController = GlobalContext.get().get()
        assertTrue(Host.startsPlaying(controller, "alpha") { play("Stub Alpha FM") })
        return controller
    }

    /**
     * Clicks the sleep-timer menu item on the screen's activity and returns the dialog of the
     * TimerDialogFragment now showing; the cast fails if that dialog is not an AlertDialog.
     */
    private fun MenuScreen.timerDialog(): AlertDialog {
        shadowOf(activity).clickMenuItem(R.id.action_sleep_timer)
        return showing<TimerDialogFragment>().dialog as AlertDialog
    }

    /** Taps the timer dialog's [index]th choice ("Вручную", "5 минут", "10 минут", ...). */
    private fun AlertDialog.choose(index: Int) {
        // getChildAt returns null when the row is not laid out, so the list view itself is passed
        // as the clicked view; idling the main looper then runs the click's posted work before the
        // caller goes on.
        listView.performItemClick(listView.getChildAt(index) ?: listView, index, index.toLong())
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The title is taken as the first text found in the dialog's decor view, so this depends on
     * the title coming first there.
     */
    private fun AlertDialog.title() = Host.texts(window!!.decorView).first()

    /**
     * Advances the main looper's clock and runs every task that falls due, e.g. later(4, 50) moves
     * it by 4 minutes 50 seconds.
     */
    private fun later(minutes: Long, seconds: Long = 0) =
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes).plusSeconds(seconds))

    /**
     * The choice-1 timer must still let playback run at 4 minutes 50 seconds and must have stopped
     * it 15 seconds later, at 5 minutes 5 seconds in all.
     */
    @Test
    fun aChosenSleepTimeStopsPlaybackWhenItRunsOutAndCancellingItKeepsPlaybackGoing() {
        val screen = MenuScreen()
        val controller = screen.playing()
        screen.timerDialog().choose(1)
        later(4, 50)
        // The jump of the clock outruns the stream, so the player may be buffering again.
        assertTrue(controller.playbackState.isActive())
        later(0, 15)
        assertEquals(PlaybackState.NONE, controller.playbackState)

        // Playback is started again and a new timer set; one minute later the reopened dialog's
        // neutral button cancels it, so five more minutes, past the old end, must leave playback
        // active.
        screen.playing()
        screen.timerDialog().choose(1)
        later(1)
        screen.timerDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        later(5)
        assertTrue(controller.playbackState.isActive())
    }

    @Test
    fun theDialogShowsTheTimeLeftAndANewTimeOrOneFromThePickerReplacesTheRunningTimer() {
        val screen = MenuScreen()
        val controller = screen.playing()
        // With no timer running, the dialog shows its plain title and hides the neutral button.
        val idle = screen.timerDialog()
        assertEquals("Таймер выключения", idle.title())
        assertEquals(View.GONE, idle.getButton(DialogInterface.BUTTON_NEUTRAL).visibility)
        idle.choose(1)
        later(1)
        val running = screen.timerDialog()
        // One minute into a five-minute timer the title counts down, e.g. 5:00 - 1:00 gives 04:00;
        // the regex also accepts 03:5x in case a further second has already ticked.
        assertTrue(running.title(), running.title().matches(Regex("До выключения: 00:0(3:5\\d|4:00)")))

        // Each new time replaces the running one: playback outlasts the replaced timer's end.
        running.choose(2)
        // Choice 2 replaces the running timer one minute in; five minutes later, six in all, the
        // replaced timer's end has passed, yet playback must still be active.
        later(5)
        assertTrue(controller.playbackState.isActive())
        // Choice 0 opens a MaterialTimePicker instead of setting a fixed time.
        screen.timerDialog().choose(0)
        val picker = screen.showing<MaterialTimePicker>()
        val pickerView = picker.dialog!!.window!!.decorView
        // The mode button switches the picker from the clock face to text input, so the hour and
        // minute fields can be typed into.
        pickerView.findViewById<View>(com.google.android.material.R.id.material_timepicker_mode_button).performClick()
        // The text-input ids name ViewGroups, so the EditText inside each is found with
        // editText().
        fun field(id: Int) = pickerView.findViewById<ViewGroup>(id).editText()
        field(com.google.android.material.R.id.material_hour_text_input).setText("0")
        field(com.google.android.material.R.id.material_minute_text_input).setText("10")
        pickerView.findViewById<View>(com.google.android.material.R.id.material_timepicker_ok_button).performClick()
        // The 0:10 entered in the picker makes a ten-minute timer that replaces the earlier one:
        // playback is still active after six minutes and stopped after 10:05 in all.
        later(6)
        assertTrue(controller.playbackState.isActive())
        later(4, 5)
        assertEquals(PlaybackState.NONE, controller.playbackState)
    }

    @Test
    fun stoppingPlaybackEndsTheTimer() {
        val screen = MenuScreen()
        val controller = screen.playing()
        screen.timerDialog().choose(2)
        later(1)
        // Stopping playback directly must clear the timer: the reopened dialog shows the idle
        // title again, and a restarted stream must outlast the old timer's end.
        controller.stop()
        val dialog = screen.timerDialog()
        assertEquals("Таймер выключения", dialog.title())
        dialog.dismiss()
        screen.playing()
        later(10)
        assertTrue(controller.playbackState.isActive())
    }

    /**
     * Depth-first search for the first EditText among the children. A subgroup with none makes
     * firstNotNullOf throw, runCatching turns that into null, and the search moves on; the
     * outermost call throws NoSuchElementException if no EditText exists at all.
     */
    private fun ViewGroup.editText(): EditText = (0 until childCount).map { getChildAt(it) }.firstNotNullOf {
        it as? EditText ?: (it as? ViewGroup)?.let { group -> runCatching { group.editText() }.getOrNull() }
    }
}
