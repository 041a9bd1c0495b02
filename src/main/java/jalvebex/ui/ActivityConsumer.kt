package jalvebex.ui

import app.playback.PlaybackState
import player.state.Artwork
import ru.jalvebex.car.CarModeActivity

/**
 * The car screen's stream callbacks: kind 2 shows a cover (updateArtwork), kind 3 a playback
 * state (updateState).
 */
class ActivityConsumer(private val activity: CarModeActivity, private val kind: Int) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        if (kind == 2) {
            activity.updateArtwork(value as Artwork)
        } else {
            activity.updateState(value as PlaybackState)
        }
        return Unit
    }
}
