/*
 * Shows two kinds of leanback rows, chosen by the kind passed to the constructor: kind 0 inflates
 * a description layout for a PlayerSettingsRow, and any other value builds an ImageCardView for a
 * Station. Every callback branches on that same kind, so one presenter instance handles one item
 * type and casts each holder and item without checking. For description rows, binding hides empty
 * text views and sets gaps from font metrics, so each visible line sits a fixed distance below the
 * nearest visible one above it. Attach and detach add and remove the holder's pre-draw listener in
 * pairs.
 */
package ui.presenter

import android.view.LayoutInflater
import android.view.ViewGroup
import app.secureprefs.DensityHolder
import player.state.TrackMetaFormatter
import app.player2.PlayerSettingsRow
import app.db2.QualityOptions
import app.db2.Station
import ru.jalvebex.R
import androidx.core.content.ContextCompat

class MixedCardPresenter(val kind: Int) : androidx.leanback.widget.Presenter() {
    private fun prepareHolder(holder: androidx.leanback.widget.Presenter.ViewHolder) {
    }

    override fun onCreateViewHolder(parent: ViewGroup): androidx.leanback.widget.Presenter.ViewHolder {
        when (kind) {
            0 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.tv_playback_description, parent, false)
                return DescriptionViewHolder(view)
            }
            else -> {
                val cardView = androidx.leanback.widget.ImageCardView(parent.context)

                // 176 density-scaled pixels, rounded half away from zero
                val widthPx = (DensityHolder.density * 176f).let { if (it >= 0f) it + 0.5f else it - 0.5f }.toInt()
                // Same rounding as the width. For example, density 1.5 gives 264.0 + 0.5, which
                // truncates to 264 px.
                val heightPx = (176f * DensityHolder.density).let { if (it >= 0f) it + 0.5f else it - 0.5f }.toInt()
                // Setting the image's existing params again, rather than only changing their
                // fields, makes the view request a new layout at the new size.
                cardView.mainImageView.layoutParams
                    .apply {
                        width = widthPx
                        height = heightPx
                        cardView
                            .mainImageView
                            .layoutParams = this
                    }

                cardView.setMainImageScaleType(android.widget.ImageView.ScaleType.FIT_CENTER)
                return androidx.leanback.widget.Presenter.ViewHolder(cardView)
            }
        }
    }

    override fun onBindViewHolder(
        holder: androidx.leanback.widget.Presenter.ViewHolder,
        item: Any?,
    ) {
        when (kind) {
            0 -> {
                val vh = holder as DescriptionViewHolder
                val row = item as PlayerSettingsRow
                val title = vh.title
                val titleMetrics = vh.titleMetrics
                val subtitleMetrics = vh.subtitleMetrics
                val bodyMetrics = vh.bodyMetrics
                val titleMaxLines = vh.titleMaxLines
                val titleTopMargin = vh.titleTopMargin
                val underTitleMargin = vh.underTitleMargin
                val underSubtitleMargin = vh.underSubtitleMargin
                val titleLineHeight = vh.titleLineHeight
                val bodyLineHeight = vh.bodyLineHeight
                val subtitle = vh.subtitle
                val body = vh.body
                val titleText = row.mediaTitle
                title.text = titleText
                subtitle.text = row.mediaSubtitle
                var titleVisible = false

                // Tested after assignment, so a null or empty mediaTitle hides the title.
                if (android.text.TextUtils.isEmpty(title.text)) {
                    title.visibility = android.view.View.GONE
                } else {
                    title.visibility = android.view.View.VISIBLE
                    titleVisible = true

                    // lineHeight already includes the current extra spacing, so rebinding
                    // converges on titleLineHeight instead of adding more each time.
                    val titleSpacing = (titleLineHeight - title.lineHeight).toFloat()
                    // Example: if titleLineHeight is 40 and the current lineHeight is 34 with an
                    // extra of 2, the new extra is 6 + 2 = 8, which gives lines of 40.
                    title.setLineSpacing(titleSpacing + title.lineSpacingExtra, title.lineSpacingMultiplier)
                    title.maxLines = titleMaxLines
                }
                // Applied even when the title is hidden, so a recycled view always gets this row's
                // top margin.
                applyTopMargin(title, titleTopMargin)

                var subtitleVisible = false
                if (android.text.TextUtils.isEmpty(subtitle.text)) {
                    subtitle.visibility = android.view.View.GONE
                } else {
                    subtitle.visibility = android.view.View.VISIBLE
                    subtitleVisible = true

                    if (titleVisible) {
                        // The margin measures baseline to baseline, which is why it subtracts the
                        // subtitle's ascent and the title's descent. For example, with values 20,
                        // -14 and 4 the margin is 20 - 14 - 4 = 2.
                        applyTopMargin(subtitle, underTitleMargin + subtitleMetrics.ascent - titleMetrics.descent)
                    } else {
                        // With no title above it, the subtitle sits flush at the top.
                        applyTopMargin(subtitle, 0)
                    }
                }
                // The body's text is not set here, so its visibility follows whatever text the
                // view already holds.
                if (android.text.TextUtils.isEmpty(body.text)) {
                    body.visibility = android.view.View.GONE
                } else {
                    body.visibility = android.view.View.VISIBLE

                    val bodySpacing = (bodyLineHeight - body.lineHeight).toFloat()
                    body.setLineSpacing(bodySpacing + body.lineSpacingExtra, body.lineSpacingMultiplier)

                    // The gap is measured from the nearest visible line above: subtitle first,
                    // then title, otherwise none.
                    if (subtitleVisible) {
                        applyTopMargin(body, underSubtitleMargin + bodyMetrics.ascent - subtitleMetrics.descent)
                    } else if (titleVisible) {
                        applyTopMargin(body, underTitleMargin + bodyMetrics.ascent - titleMetrics.descent)
                    } else {
                        applyTopMargin(body, 0)
                    }
                }
            }
            else -> {
                val stationItem = item as Station
                val cardView = holder.view as androidx.leanback.widget.ImageCardView

                cardView.setTitleText(stationItem.name)
                val sb = StringBuilder()
                val qualityDefaults = QualityOptions.defaults
                // The labels are appended in ascending order with bullet separators, and 32K is
                // always present. For example, a station with only the low and high flags gives
                // "24K • 32K • 48K".
                if (stationItem.hasUrl("extraLow")) {
                    sb.append("16K \u2022 ")
                }
                if (stationItem.hasUrl("low")) {
                    sb.append("24K \u2022 ")
                }
                sb.append("32K")
                if (stationItem.hasUrl("high")) {
                    sb.append(" \u2022 48K")
                }

                cardView.setContentText(sb.toString())
                // Passing null clears a badge left on a recycled card by a previous favorite
                // station.
                cardView.setBadgeImage(if (stationItem.favorite) ContextCompat.getDrawable(cardView.context, R.drawable.tv_favorite) else null)

                // Glide ties the load to the card view's lifecycle, and the logo replaces whatever
                // image the view showed before.
                com.bumptech.glide.Glide
                    .with(cardView)
                    .`as`(android.graphics.drawable.Drawable::class.java)
                    .load(stationItem.logo)
                    .into(cardView.mainImageView)
            }
        }
    }

    override fun onUnbindViewHolder(holder: androidx.leanback.widget.Presenter.ViewHolder) {
        when (kind) {
            0 -> {
            }
            else -> {
                val cardView = holder.view as androidx.leanback.widget.ImageCardView
                // Remove references to images so that the garbage collector can free up memory
                cardView.setMainImage(null)
            }
        }
    }

    override fun onViewAttachedToWindow(holder: androidx.leanback.widget.Presenter.ViewHolder) {
        when (kind) {
            0 -> {
                val vh = holder as DescriptionViewHolder
                // The null check keeps a second attach from registering another listener on top of
                // the first.
                if (vh.preDrawListener == null) {
                    vh.preDrawListener = vh.bodyLinesListener()
                    vh.view.viewTreeObserver.addOnPreDrawListener(vh.preDrawListener)
                }
            }
            else -> {
            }
        }
    }

    override fun onViewDetachedFromWindow(holder: androidx.leanback.widget.Presenter.ViewHolder) {
        when (kind) {
            0 -> {
                val vh = holder as DescriptionViewHolder
                // Clearing the field lets the next attach register a listener again.
                if (vh.preDrawListener != null) {
                    vh.view.viewTreeObserver.removeOnPreDrawListener(vh.preDrawListener)
                    vh.preDrawListener = null
                }
                super.onViewDetachedFromWindow(holder)
            }
            else -> {
                super.onViewDetachedFromWindow(holder)
            }
        }
    }

    companion object {
        /**
         * Used for all three text views during binding to set their vertical gaps.
         */
        @JvmStatic
        fun applyTopMargin(
            view: android.widget.TextView,
            topMargin: Int,
        ) {
            // The view's parent must supply margin layout params, or this cast throws. Setting the
            // params again requests a new layout with the new margin.
            val lp = view.layoutParams as android.view.ViewGroup.MarginLayoutParams
            lp.topMargin = topMargin
            view.layoutParams = lp
        }
    }
}
