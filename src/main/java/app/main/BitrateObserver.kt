package app.main

import android.util.Log
import app.db2.Station
import io.reactivex.rxjava3.functions.Consumer
import ru.jalvebex.AutoActivity

/**
 * After AutoActivity's quality button switched the station's stream: keeps the updated station
 * and plays it, so the new stream is heard.
 */
class BitrateObserver(private val activity: AutoActivity) : Consumer<Station> {
    override fun accept(station: Station) {
        activity.bitrate = station
        activity.playService?.play(station)
    }
}

/** Reports a failed quality switch; the screen stays as it was. */
object BitrateErrorHandler : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        Log.e("AutoActivity", "Quality switch failed", error)
    }
}
