/*
 * Keeps a bottom sheet's app bar, header, cover art, title, subtitle and action button in step
 * with how far the sheet has been dragged. onSlide blends every value between the layout that
 * reset restores and the one that showCollapsed sets, so that both ends match the slide's 0 and 1.
 * The top system-bar inset saved during setup feeds the bar's top padding. A separate offset
 * listener fades the same content as the app bar scrolls, through the same alpha helper that the
 * sheet hooks use.
 */
package playbackcontrols

import android.view.View
import android.view.ViewGroup.MarginLayoutParams
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams
import androidx.core.view.updatePadding
import com.google.android.material.appbar.AppBarLayout
import app.secureprefs.DensityHolder
import kotlin.math.roundToInt
import ru.jalvebex.R

internal class AppBarSheetHolder(view: View) : SheetViewHolder(view) {
    private val appBar: AppBarLayout = view.findViewById(R.id.app_bar_sheet)
    private val header: ConstraintLayout = view.findViewById(R.id.header)
    /**
     * Base height that the bar keeps, together with the header, while the slide offset is 0.
     */
    private val heightOffset = view.resources.getDimensionPixelSize(R.dimen.navigation_height)
    private val artworkMarginVertical = DensityHolder.dpToPx(4f)
    private val artworkMarginHorizontal = DensityHolder.dpToPx(16f)
    /**
     * Stays 0 until the insets lambda runs, so until then the sheet's end positions get no top
     * padding.
     */
    private var collapsedTop = 0

    init {
        // Captured once, so each run of the lambda returns this same base plus the current bottom
        // system-bar inset.
        val padding = queueList?.paddingBottom ?: 0
        applyBottomInsets(view, queueList) {
            collapsedTop = it.getInsets(WindowInsetsCompat.Type.systemBars()).top
            padding + it.getInsets(WindowInsetsCompat.Type.systemBars()).bottom
        }
        appBar.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
            val total = appBarLayout.totalScrollRange
            // verticalOffset runs from 0 down to -totalScrollRange, so the alpha goes 1 to 0 and
            // content fades as the bar scrolls away; a bar that cannot scroll leaves it shown.
            setContentAlpha(if (total == 0) 1F else 1 + verticalOffset.toFloat() / total)
        })
    }

    override fun onSlide(sheet: View, slideOffset: Float) {
        // This is set before the height, because the height formula reads the padding just
        // written.
        appBar.updatePadding(top = (slideOffset * collapsedTop).roundToInt())
        appBar.updateLayoutParams {
            // This moves linearly from heightOffset + header + padding to sheet width + header +
            // padding. With heightOffset 56, header 40, width 400, collapsedTop 24 and offset 0.5,
            // the padding is 12 and the height is round(344 × 0.5) + 108 = 280. Offset 1 gives
            // 464, the value that showCollapsed sets.
            height = ((appBar.paddingTop + sheet.width + header.height - (heightOffset + header.height + appBar.paddingTop)) * slideOffset).roundToInt() + heightOffset + header.height + appBar.paddingTop
        }
        header.alpha = slideOffset
        coverImage?.alpha = 1F
        if (coverImage != null) {
            coverImage.updateLayoutParams<MarginLayoutParams> {
                setMargins(
                    ((0 - artworkMarginHorizontal) * slideOffset).roundToInt() + artworkMarginHorizontal,
                    ((0 - artworkMarginVertical) * slideOffset).roundToInt() + artworkMarginVertical,
                    ((0 - artworkMarginHorizontal) * slideOffset).roundToInt() + artworkMarginHorizontal,
                    ((0 - artworkMarginVertical) * slideOffset).roundToInt() + artworkMarginVertical
                )
            }
        }
        setContentAlpha(1 - slideOffset)
        // At offset 1 the texts sit a full sheet width to the right, as in showCollapsed.
        titleView?.translationX = slideOffset * sheet.width
        subtitleView?.translationX = slideOffset * sheet.width
    }

    override fun showCollapsed(sheet: View) {
        appBar.updatePadding(top = collapsedTop)
        appBar.updateLayoutParams {
            height = sheet.width + header.height + collapsedTop
        }
        // Make header layout visible
        header.alpha = 1F

        if (coverImage != null) {
            coverImage.updateLayoutParams<MarginLayoutParams> {
                setMargins(0, 0, 0, 0)
            }
        }
        // Hide title, subtitle and action button
        setContentAlpha(0F)
        titleView?.translationX = sheet.width.toFloat()
        subtitleView?.translationX = sheet.width.toFloat()
    }

    override fun reset(sheet: View) {
        super.reset(sheet)
        // Scrolls the queue back to the top for the next time the sheet opens.
        queueList?.scrollToPosition(0)
        header.alpha = 0F
        coverImage?.alpha = 1F
        if (coverImage != null) {
            coverImage.updateLayoutParams<MarginLayoutParams> {
                setMargins(
                    artworkMarginHorizontal,
                    artworkMarginVertical,
                    artworkMarginHorizontal,
                    artworkMarginVertical
                )
            }
        }
        setContentAlpha(1F)
        titleView?.translationX = 0F
        subtitleView?.translationX = 0F
        // Restores the offset-0 geometry from onSlide: no top padding and a height of heightOffset
        // plus the header.
        appBar.updatePadding(top = 0)
        appBar.updateLayoutParams {
            height = heightOffset + header.height
        }
        // Make sure app bar is expanded
        appBar.setExpanded(true)
    }

    /**
     * The offset listener, onSlide, showCollapsed and reset all write these same alphas, so
     * whichever runs last decides what is shown.
     */
    private fun setContentAlpha(alpha: Float) {
        titleView?.alpha = alpha
        subtitleView?.alpha = alpha
        actionButton?.alpha = alpha
    }
}
