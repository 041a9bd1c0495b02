package jalvebex.ui

import android.view.View
import layout.SheetInsets as PlayerViewModel
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import ru.jalvebex.JalvebexActivity
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

class SheetCallback(val target: Any, val kind: Int): BottomSheetBehavior.BottomSheetCallback()
{
    override fun onSlide(view: View, slideOffset: Float)
    {
        when (kind)
        {
            0 ->
            {
                val activity = target as JalvebexActivity
                val clampedSlideOffset = max(0.0f, 1.0f - abs(slideOffset))
                val shadow = activity.bottomSheetShadow
                shadow.alpha = clampedSlideOffset
                if (slideOffset < 0.0f)
                {
                    val behavior = activity.bottomSheetBehavior
                    var roundedOffset = ((slideOffset + 1.0f) * behavior.peekHeight).roundToInt()
                    var shadowState = activity.shadowState.value
                    var sss = (shadowState as PlayerViewModel)
                    var u = sss.sheetOffset
                    u.onNext(roundedOffset)
                    var v = sss.bottomOffset
                    var w = u.value
                    if (w == null)
                    {
                        throw java.lang.IllegalArgumentException("Required value was null.")
                    }
                    var x = ((w) as Number).toInt()
                    var y = sss.baseOffset
                    var z = y.value
                    if (z == null)
                    {
                        throw java.lang.IllegalArgumentException("Required value was null.")
                    }
                    var baseValue = ((z) as Number).toInt()
                    v.onNext(max(x, baseValue))
                }
            }
            1 ->
            {
            }
            // SheetViewHolder's own inline callback drives the sheet holders.
            else -> {}
        }
    }

    override fun onStateChanged(view: View, newState: Int)
    {
        when (kind)
        {
            0 ->
            {
                val activity = target as JalvebexActivity
                val callback = activity.onBackPressedCallback
                callback.done = newState == 3
                val internalcallback = callback.callback
                if (internalcallback != null)
                {
                    internalcallback.invoke()
                }
                if (newState != 3)
                {
                    if (newState != 4)
                    {
                        if (newState == 5)
                        {
                            var x = activity.bottomSheetShadow
                            x.alpha = 0.0f
                            var shadowState = activity.shadowState.value
                            var sss = (shadowState as PlayerViewModel)
                            var u = sss.sheetOffset
                            u.onNext(0)
                            var v = sss.bottomOffset
                            var w = u.value
                            if (w == null)
                            {
                                throw java.lang.IllegalArgumentException("Required value was null.")
                            }
                            var y = ((w) as Number).toInt()
                            var z = sss.baseOffset
                            var current = z.value
                            if (current == null)
                            {
                                throw java.lang.IllegalArgumentException("Required value was null.")
                            }
                            var baseValue = ((current) as Number).toInt()
                            v.onNext(max(y, baseValue))
                        }
                    }
                    else
                    {
                        activity.showBottomSheetShadow()
                    }
                }
                else
                {
                    activity.hideBottomSheetShadow()
                }
            }
            1 ->
            {
                if (newState == 5)
                {
                    (target as BottomSheetDialog).cancel()
                }
            }
            else -> {}
        }
    }
}
