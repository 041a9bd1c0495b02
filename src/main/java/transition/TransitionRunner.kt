package transition

import android.view.ViewGroup
import androidx.transition.Transition
import androidx.transition.TransitionManager

object TransitionRunner {
    /**
     * Animates the next layout change of [sceneRoot] with [transition].
     */
    @JvmStatic
    fun begin(transition: Transition, sceneRoot: ViewGroup) {
        TransitionManager.beginDelayedTransition(sceneRoot, transition)
    }
}
