package jalvebex.ui

import androidx.activity.OnBackPressedCallback
import com.google.android.material.bottomsheet.BottomSheetBehavior
import java.util.concurrent.CopyOnWriteArrayList
import ru.jalvebex.JalvebexActivity

/**
 * The main activity's back-press callback: enabled (done) while the player sheet is expanded,
 * when back collapses the sheet instead of leaving the screen.
 */
class ListenerHolder(val `object`: Any?, val kind: Int) : OnBackPressedCallback(false)
{
    val listeners = CopyOnWriteArrayList<Any>()
    var done: Boolean
        get() = isEnabled
        set(value) { isEnabled = value }
    var callback: (() -> Unit)? = null

    override fun handleOnBackPressed()
    {
        (`object` as JalvebexActivity).bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
    }
}
