package transition

import androidx.transition.TransitionSet

/**
 * A TransitionSet whose [ordering] says whether its transitions play together (true) or one after
 * another (false).
 */
class TransitionGroup : TransitionSet() {
    var ordering: Boolean
        @JvmName("playsTogether") get() = getOrdering() == ORDERING_TOGETHER
        @JvmName("setPlaysTogether") set(value) {
            setOrdering(if (value) ORDERING_TOGETHER else ORDERING_SEQUENTIAL)
        }
}
