/*
 * Resizes a playback sheet between a fixed-height bar and a large layout as its bottom sheet
 * slides, keeping title, subtitle and action button in step. reset restores the bar, showCollapsed
 * applies the layout onSlide reaches at offset 1, and onSlide interpolates between them for
 * offsets from 0 to 1. The top system-bar inset captured in init is added to the anchor view's top
 * padding in proportion to the offset.
 */
package playbackcontrols

import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.updateLayoutParams
import androidx.core.view.updatePadding
import app.secureprefs.DensityHolder
import androidx.core.view.WindowInsetsCompat
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import ru.jalvebex.R

internal class SlideSheetAnimator(view: View) : SheetViewHolder(view) {

    /**
     * Top system-bar inset in pixels, written by the insets callback; 0 until insets arrive.
     */
    var paddingTop: Int = 0

    val anchorView: View = view
    /**
     * Cover margins for offset 0 (small) and offset 1 (large), converted from dp once at
     * construction.
     */
    val marginSmall = DensityHolder.dpToPx(4.0f)
    val marginLarge = DensityHolder.dpToPx(24.0f)
    val marginHorizontalSmall = DensityHolder.dpToPx(16.0f)
    val marginHorizontalLarge = DensityHolder.dpToPx(24.0f)
    val collapsedHeight = view.resources.getDimensionPixelSize(R.dimen.playback_controls_sheet_height_collapsed)

    init {
        applyBottomInsets(view, null) { paddingTop = it.getInsets(WindowInsetsCompat.Type.systemBars()).top; 0 }
    }

    /**
     * Restores the offset-0 bar: full width up to the parent's end, the fixed collapsed height,
     * not pinned to the bottom, siblings fully visible and unshifted.
     */
    override fun reset(view: View) {
        super.reset(view)
        val sheet: View = sheetLayout
        sheet.updateLayoutParams<ConstraintLayout.LayoutParams> {
            width = 0
            this.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            height = collapsedHeight
            bottomToBottom = ConstraintLayout.LayoutParams.UNSET
        }
        coverImage?.updateLayoutParams<ViewGroup.MarginLayoutParams> {
            setMargins(marginHorizontalSmall, marginSmall, marginHorizontalSmall, marginSmall)
        }
        setSiblingsAlpha(1f)
        setSiblingsTranslationX(0f)
    }

    /**
     * Padding is set before measuring so width and height exclude it. Height 0 with bottomToBottom
     * set lets the constraint stretch the sheet down to the parent's bottom.
     */
    override fun showCollapsed(view: View) {
        val anchor = this.anchorView
        anchor.updatePadding(top = paddingTop)
        val width = anchor.width - anchor.paddingLeft - anchor.paddingRight
        val height = anchor.height - anchor.paddingTop - anchor.paddingBottom
        val sheet: View = sheetLayout
        sheet.updateLayoutParams<ConstraintLayout.LayoutParams> {
            // For 2000 by 900 content this is min(900, 1100) = 900, a sheet as wide as the content
            // is high.
            this.width = min(height, width - height)
            this.endToEnd = ConstraintLayout.LayoutParams.UNSET
            this.height = 0
            this.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
        }
        coverImage?.updateLayoutParams<ViewGroup.MarginLayoutParams> {
            setMargins(marginHorizontalLarge, marginLarge, marginHorizontalLarge, marginLarge)
        }
        setSiblingsAlpha(0f)
        // As at onSlide's offset 1: right by the width the sheet has given up.
        setSiblingsTranslationX((width - sheet.layoutParams.width).toFloat())
    }

    override fun onSlide(view: View, slideOffset: Float) {
        val anchor = anchorView
        anchor.updatePadding(top = (paddingTop * slideOffset).roundToInt())
        val width = anchor.width - anchor.paddingLeft - anchor.paddingRight
        val height = anchor.height - anchor.paddingTop - anchor.paddingBottom
        val sheet: View = sheetLayout
        // Sizes and margins move linearly between the two end states
        sheet.updateLayoutParams<ConstraintLayout.LayoutParams> {
            // Width shrinks from the full content width by max(height, width - height) times the
            // offset; for 2000 by 900 content at offset 0.5 that is 2000 - 550 = 1450, and at
            // offset 1 it is 900, the width showCollapsed sets.
            this.width = width - ((max(height, width - height) * slideOffset).roundToInt())
            this.endToEnd = ConstraintLayout.LayoutParams.UNSET
            // Height grows from collapsedHeight to the content height; from 200 to 900 at offset
            // 0.5 it is 200 + 350 = 550.
            this.height = collapsedHeight + ((height - collapsedHeight) * slideOffset).roundToInt()
            this.bottomToBottom = ConstraintLayout.LayoutParams.UNSET
        }
        coverImage?.updateLayoutParams<ViewGroup.MarginLayoutParams> {
            val margin = marginSmall + ((marginLarge - marginSmall) * slideOffset).roundToInt()
            val marginHorizontal = marginHorizontalSmall + ((marginHorizontalLarge - marginHorizontalSmall) * slideOffset).roundToInt()
            setMargins(marginHorizontal, margin, marginHorizontal, margin)
        }
        setSiblingsAlpha(1 - slideOffset)
        // At offset 0 the sheet keeps the full width, so the siblings are unshifted; they move
        // right and fade out as the offset rises.
        setSiblingsTranslationX((width - sheet.layoutParams.width).toFloat())
    }

    /**
     * Null views are skipped, so layouts without a title, subtitle or action button still work.
     */
    fun setSiblingsAlpha(alpha: Float) {
        titleView?.alpha = alpha
        subtitleView?.alpha = alpha
        actionButton?.alpha = alpha
    }

    fun setSiblingsTranslationX(translationX: Float) {
        titleView?.translationX = translationX
        subtitleView?.translationX = translationX
        actionButton?.translationX = translationX
    }
}
