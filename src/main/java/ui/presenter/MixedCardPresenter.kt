package ui.presenter

import android.view.LayoutInflater
import android.view.ViewGroup
import app.secureprefs.DensityHolder
import player.state.TrackMetaFormatter
import app.player2.PlayerSettingsRow
import app.db2.QualityOptions
import app.db2.Station
import androidx.core.content.ContextCompat as DrawableLoader

/**
 * Value 0 makes a details-description holder (the playback glue's own presenter binds its row),
 * and any other value binds Station items into an ImageCardView. An item of the other type fails its cast.
 */
class MixedCardPresenter(val kind: Int) : androidx.leanback.widget.Presenter() {
    private fun prepareHolder(holder: androidx.leanback.widget.Presenter.ViewHolder) {
    }

    override fun onCreateViewHolder(parent: ViewGroup): androidx.leanback.widget.Presenter.ViewHolder {
        when (kind) {
            0 -> {
                val view = LayoutInflater.from(parent.context).inflate(2131558472, parent, false)
                return androidx.leanback.widget.AbstractDetailsDescriptionPresenter.ViewHolder(view)
            }
            else -> {
                val cardView = androidx.leanback.widget.ImageCardView(parent.context)

                // 176 density-scaled pixels, rounded half away from zero
                val widthPx = (DensityHolder.density * 176f).let { if (it >= 0f) it + 0.5f else it - 0.5f }.toInt()
                // With density 1.5 this gives 264 + 0.5, truncated to 264 px. The card is square.
                val heightPx = (176f * DensityHolder.density).let { if (it >= 0f) it + 0.5f else it - 0.5f }.toInt()
                // Writing the same params object back through the setter makes the view lay out
                // again with the new size.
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
            // The playback row's description (kind 0) is bound by the glue's own presenter.
            0 -> {
            }
            else -> {
                val stationItem = item as Station
                val cardView = holder.view as androidx.leanback.widget.ImageCardView

                cardView.setTitleText(stationItem.name)
                val sb = StringBuilder()
                val qualityDefaults = QualityOptions.defaults
                // 32K is always listed, and the other rates only when the station has that URL.
                // Low and high only give "24K • 32K • 48K".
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
                // Non-favorites get null so a recycled card drops an earlier badge.
                cardView.setBadgeImage(if (stationItem.favorite) DrawableLoader.getDrawable(cardView.context, 2131230902) else null)

                // Glide replaces any earlier load into this ImageView, so a recycled card doesn't
                // show a stale logo.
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
            }
            else -> {
            }
        }
    }

    override fun onViewDetachedFromWindow(holder: androidx.leanback.widget.Presenter.ViewHolder) {
        when (kind) {
            0 -> {
                super.onViewDetachedFromWindow(holder)
            }
            else -> {
                super.onViewDetachedFromWindow(holder)
            }
        }
    }

    companion object {
        @JvmStatic
        fun applyTopMargin(
            view: android.widget.TextView,
            topMargin: Int,
        ) {
            // This cast requires the parent to give MarginLayoutParams. Setting them back applies
            // the margin.
            val lp = view.layoutParams as android.view.ViewGroup.MarginLayoutParams
            lp.topMargin = topMargin
            view.layoutParams = lp
        }
    }
}
