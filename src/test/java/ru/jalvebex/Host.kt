package ru.jalvebex

import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.playback.PlaybackController
import app.playback.PlaybackState
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.jalvebex.core.sync.SyncService

/** What the tests do as Android and the job scheduler would. */
object Host {
    /** Lets the main looper and the app's threads run until [done] holds, for a minute at most. */
    fun waitFor(done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 60_000
        while (!done()) {
            if (System.currentTimeMillis() > end) return false
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
        return true
    }

    /**
     * Runs [start] and waits until [controller] has reported PLAYING for the station [key].
     * Robolectric's audio output plays far faster than real time and now and then stops taking
     * audio, so PLAYING may last only moments: the state is recorded, not polled.
     */
    fun startsPlaying(controller: PlaybackController, key: String, start: () -> Unit): Boolean {
        var reached = false
        val watch = controller.observeState().subscribe {
            if (it == PlaybackState.PLAYING && controller.currentStation.value?.key == key) reached = true
        }
        start()
        return waitFor { reached }.also { watch.dispose() }
    }

    /** One queued station sync, run as the job scheduler runs it: on a worker thread. */
    fun sync(force: Boolean) {
        val service = Robolectric.setupService(SyncService::class.java)
        Thread { service.onHandleWork(Intent().putExtra("force", force)) }.apply { start(); join(30_000) }
    }

    /**
     * Runs the station syncs that the app queued with the job scheduler, as the scheduler would
     * (Robolectric only records the jobs; it keeps no work items, so each runs as a forced sync).
     */
    fun runScheduledSyncs(context: Context) {
        val scheduler = context.getSystemService(JobScheduler::class.java)
        if (scheduler.getPendingJob(SyncService.JOB_ID) != null) {
            scheduler.cancel(SyncService.JOB_ID)
            sync(force = true)
        }
    }

    /** The texts that [view] and its visible children show, in layout order. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
