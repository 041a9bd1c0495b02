package home

import ru.jalvebex.JalvebexActivity

/**
 * The favourite snackbar's undo (posted 300 ms after the tap): toggles the station's favourite
 * flag back.
 */
class DelayedPlay(val kind: Int, val activity: JalvebexActivity, val stationKey: String) : Runnable {
    override fun run() {
        activity.toggleFavorite(stationKey)
    }
}
