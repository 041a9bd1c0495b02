/*
 * Holder for an expanded station row that shows a rounded logo and, for the highlighted station, a
 * now-playing container. Bind loads the logo URL with a 300 ms cross-fade and falls back to a
 * letter avatar built from the name and key. With no logo, the avatar is loaded directly. Clicks
 * reach the fragment only when a listener is given.
 */
package app.station2

import com.bumptech.glide.request.transition.DrawableCrossFadeFactory
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.player2.LetterAvatarDrawable
import app.station.edit.StationListFragment
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import ru.jalvebex.R

class StationImageViewHolder(
    view: View,
    listener: StationListFragment?
) : RowViewHolder(view) {

    private val container: ViewGroup
    val imageSize: Int
    private val imageView: ImageView

    init {
        imageView = view.findViewById(R.id.logo)

        val menuButton = view.findViewById<ImageView>(R.id.action_menu)

        container = view.findViewById(R.id.now_playing)
        // This is the corner radius for every rounded transform in bind.
        imageSize = view.resources.getDimensionPixelSize(R.dimen.station_image_radius)

        // Without a listener, neither the row nor its menu button gets a click handler.
        if (listener != null) {
            menuButton.setOnClickListener(StationClickListener(this, listener, 0))
            view.setOnClickListener(StationClickListener(this, listener, 1))
        }
    }

    override fun bind(station: Station) {
        val logoUrl = station.logo
        // GONE also frees the container's space, so rows that are not highlighted collapse it.
        val visibility = if (station.highlighted) {
            View.VISIBLE
        }  else {
            View.GONE
        }

        container.visibility = visibility

        val context = itemView.context

        // Letter avatar, shown when there is no logo or it fails to load
        var placeholder =
            Glide.with(itemView)
                .`as`(Drawable::class.java)
                .load(
                    LetterAvatarDrawable(context, station.name, station.key, 0)
                )
                .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE))
                .transform(RoundedCorners(imageSize))

        if (!logoUrl.isNullOrEmpty()) {
            val factory = DrawableTransitionOptions()
            factory.transition(DrawableCrossFadeFactory.Builder(300).build())
            val options = factory

            // Fetched logos use every disk cache level, unlike the generated avatar, which skips
            // disk caching.
            val origin = Glide.with(imageView)
                .`as`(Drawable::class.java)
                .load(logoUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .transition(options)
                .transform(RoundedCorners(imageSize))

            // The avatar request runs only when the logo load fails.
            origin.error(placeholder).into(imageView)
        } else {
            placeholder.into(imageView)
        }
    }
}
