/*
 * Bottom sheet callback with two roles chosen by kind. Kind 0 tracks the activity's player sheet:
 * it fades its shadow, publishes offsets to SheetInsets while the sheet slides or hides, and keeps
 * the back callback in step with expansion. Kind 1 cancels a BottomSheetDialog once its sheet is
 * hidden. Other kinds do nothing. Each handler casts target to the type its kind expects.
 */
package jalvebex.ui

import android.view.View
import layout.SheetInsets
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
                // slideOffset runs from -1 when hidden through 0 when collapsed to 1 when
                // expanded, so the alpha is 1 at collapsed and falls to 0 at either end, e.g.
                // -0.25 or 0.25 gives 0.75.
                val clampedSlideOffset = max(0.0f, 1.0f - abs(slideOffset))
                val shadow = activity.bottomSheetShadow
                shadow.alpha = clampedSlideOffset
                // Only the range between collapsed and hidden changes the sheet's visible height;
                // above collapsed, no offset is published.
                if (slideOffset < 0.0f)
                {
                    val behavior = activity.bottomSheetBehavior
                    // (offset + 1) times peekHeight is the visible part of the collapsed sheet:
                    // peekHeight 200 at offset -0.25 gives 150, and -1 gives 0.
                    var roundedOffset = ((slideOffset + 1.0f) * behavior.peekHeight).roundToInt()
                    var shadowState = activity.shadowState.value
                    var insets = (shadowState as SheetInsets)
                    var sheetOffset = insets.sheetOffset
                    sheetOffset.onNext(roundedOffset)
                    var bottomOffset = insets.bottomOffset
                    // The value just pushed is read back; a null value throws instead of
                    // publishing.
                    var sheetValue = sheetOffset.value
                    if (sheetValue == null)
                    {
                        throw java.lang.IllegalArgumentException("Required value was null.")
                    }
                    var sheetHeight = sheetValue.toInt()
                    var baseOffset = insets.baseOffset
                    var base = baseOffset.value
                    if (base == null)
                    {
                        throw java.lang.IllegalArgumentException("Required value was null.")
                    }
                    var baseValue = base.toInt()
                    // bottomOffset is the larger of the sheet height and baseOffset, e.g. 150 and
                    // 96 give 150, and 0 and 96 give 96.
                    bottomOffset.onNext(max(sheetHeight, baseValue))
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
                // done drives the back callback, which is enabled only while the sheet is
                // expanded.
                callback.done = newState == BottomSheetBehavior.STATE_EXPANDED
                val internalcallback = callback.callback
                if (internalcallback != null)
                {
                    // The extra callback, when set, runs after done is updated, so it sees the new
                    // state.
                    internalcallback.invoke()
                }
                // Expanded hides the shadow, collapsed shows it, and hidden zeroes the alpha and
                // the sheet offset; any other state changes nothing here.
                if (newState != BottomSheetBehavior.STATE_EXPANDED)
                {
                    if (newState != BottomSheetBehavior.STATE_COLLAPSED)
                    {
                        if (newState == BottomSheetBehavior.STATE_HIDDEN)
                        {
                            activity.bottomSheetShadow.alpha = 0.0f
                            var shadowState = activity.shadowState.value
                            var insets = (shadowState as SheetInsets)
                            var sheetOffset = insets.sheetOffset
                            // A hidden sheet has no visible height, so 0 is published and
                            // bottomOffset falls back to baseOffset, e.g. max(0, 96) = 96.
                            sheetOffset.onNext(0)
                            var bottomOffset = insets.bottomOffset
                            var sheetValue = sheetOffset.value
                            if (sheetValue == null)
                            {
                                throw java.lang.IllegalArgumentException("Required value was null.")
                            }
                            var sheetHeight = sheetValue.toInt()
                            var baseOffset = insets.baseOffset
                            var current = baseOffset.value
                            if (current == null)
                            {
                                throw java.lang.IllegalArgumentException("Required value was null.")
                            }
                            var baseValue = current.toInt()
                            bottomOffset.onNext(max(sheetHeight, baseValue))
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
                // Only the hidden state cancels the dialog; other states leave it open.
                if (newState == BottomSheetBehavior.STATE_HIDDEN)
                {
                    (target as BottomSheetDialog).cancel()
                }
            }
            else -> {}
        }
    }
}
