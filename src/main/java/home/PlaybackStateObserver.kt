package home

import app.playback.PlaybackState
import ru.jalvebex.JalvebexActivity

/** Passes each playback state to the activity, which shows or hides the player sheet. */
class PlaybackStateObserver(val activity: JalvebexActivity) : (Any?) -> Any? {
    override fun invoke(state: Any?): Any? {
        activity.updateBottomSheetVisibility(state as PlaybackState)
        return Unit
    }
}
