package ru.jalvebex

import android.content.Intent
import android.os.Looper
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.jalvebex.core.sync.SyncService

/** What the tests do as Android and the job scheduler would. */
object Host {
    /** Lets the main looper and the app's threads run until [done] holds, for 20 s at most. */
    fun waitFor(done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            if (System.currentTimeMillis() > end) return false
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
        return true
    }

    /** One queued station sync, run as the job scheduler runs it: on a worker thread. */
    fun sync(force: Boolean) {
        val service = Robolectric.setupService(SyncService::class.java)
        Thread { service.onHandleWork(Intent().putExtra("force", force)) }.apply { start(); join(30_000) }
    }
}
