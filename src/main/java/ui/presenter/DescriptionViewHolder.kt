package ui.presenter

import android.graphics.Paint
import android.view.View
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.leanback.widget.Presenter
import ru.jalvebex.R

/**
 * The TV playback row's description views (MixedCardPresenter kind 0): title, subtitle and body
 * with the spacing leanback's details description uses.
 */
class DescriptionViewHolder(view: View) : Presenter.ViewHolder(view) {
    // Title, subtitle and body.
    val title: TextView = view.findViewById(R.id.tv_description_title)
    val subtitle: TextView = view.findViewById(R.id.tv_description_subtitle)
    val body: TextView = view.findViewById(R.id.tv_description_body)

    // The title's top margin, the baseline gaps under the title and under the subtitle.
    val titleTopMargin: Int = view.resources.getDimensionPixelSize(R.dimen.lb_details_description_title_baseline) + fontMetrics(title).ascent
    val underTitleMargin: Int = view.resources.getDimensionPixelSize(R.dimen.lb_details_description_under_title_baseline_margin)
    val underSubtitleMargin: Int = view.resources.getDimensionPixelSize(R.dimen.lb_details_description_under_subtitle_baseline_margin)

    // Line heights of the title and the body.
    val titleLineHeight: Int = view.resources.getDimensionPixelSize(R.dimen.lb_details_description_title_line_spacing)
    val bodyLineHeight: Int = view.resources.getDimensionPixelSize(R.dimen.lb_details_description_body_line_spacing)

    // Font metrics of the title, subtitle and body.
    val titleMetrics: Paint.FontMetricsInt = fontMetrics(title)
    val subtitleMetrics: Paint.FontMetricsInt = fontMetrics(subtitle)
    val bodyMetrics: Paint.FontMetricsInt = fontMetrics(body)

    // The title's line limit.
    val titleMaxLines: Int = title.maxLines

    private val bodyMaxLines = view.resources.getInteger(R.integer.lb_details_description_body_max_lines)
    private val bodyMinLines = view.resources.getInteger(R.integer.lb_details_description_body_min_lines)

    // Registered while attached.
    var preDrawListener: ViewTreeObserver.OnPreDrawListener? = null

    /**
     * Before drawing: a title that pushes the subtitle out loses a line, and the body gets fewer
     * lines under a two-line title; once settled the listener removes itself.
     */
    fun bodyLinesListener(): ViewTreeObserver.OnPreDrawListener = ViewTreeObserver.OnPreDrawListener {
        if (subtitle.visibility == View.VISIBLE && subtitle.top > view.height && title.lineCount > 1) {
            title.maxLines = title.lineCount - 1
            return@OnPreDrawListener false
        }
        val maxLines = if (title.lineCount > 1) bodyMinLines else bodyMaxLines
        if (body.maxLines != maxLines) {
            body.maxLines = maxLines
            false
        } else {
            view.viewTreeObserver.removeOnPreDrawListener(preDrawListener)
            preDrawListener = null
            true
        }
    }

    private fun fontMetrics(textView: TextView): Paint.FontMetricsInt {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.textSize = textView.textSize
        paint.typeface = textView.typeface
        return paint.fontMetricsInt
    }
}
