/*
 * Holder for a compact station row that shows the name and a small rounded logo. The highlighted
 * station's name is drawn in bold and the others in regular, with both typefaces loaded when the
 * holder is created. Bind loads the logo with a 300 ms cross-fade and falls back to a letter
 * avatar built from the name and key, with no animation. The same avatar is used when there is no
 * logo.
 */
package app.station2

import com.bumptech.glide.request.transition.DrawableCrossFadeFactory
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.player2.LetterAvatarDrawable
import app.player2.TypefaceCache
import app.station.edit.StationListFragment
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import ru.jalvebex.R

class StationTextViewHolder(view: View, listener: StationListFragment?) : RowViewHolder(view) {

    private val regularTypeface = TypefaceCache.loadTypeface(view.context, "fonts/RobotoCondensed-Regular.ttf")
    private val boldTypeface = TypefaceCache.loadTypeface(view.context, "fonts/RobotoCondensed-Bold.ttf")
    private val nameView: TextView
    private val logoView: ImageView
    val imageSize: Int

    init {
        imageSize = view.resources.getDimensionPixelSize(R.dimen.station_logo_radius)
        nameView = view.findViewById(R.id.station_name)
        nameView.typeface = regularTypeface

        // The menu button gets a handler even without a listener, and that handler skips the call
        // when the listener is null.
        view.findViewById<ImageView>(R.id.menu)
            .setOnClickListener(TextClickListener(this, listener, 0))

        logoView = view.findViewById(R.id.logo)

        // Row taps are wired only when a listener exists, because mode 1 of TextClickListener
        // calls the listener without a null check.
        if (listener != null) {
            view.findViewById<View>(R.id.container)
                .setOnClickListener(TextClickListener(this, listener, 1))
        }
    }

    override fun bind(station: Station) {
        val logoUrl: String? = station.logo

        nameView.text = station.name

        // Both branches set the typeface because a recycled holder may still carry the bold face
        // from an earlier station.
        if (station.highlighted) {
            nameView.typeface = boldTypeface
        } else {
            nameView.typeface = regularTypeface
        }

        val context = itemView.context

        // Letter avatar without animation, shown when there is no logo or it fails to load
        val placeholder =
            Glide.with(itemView)
                .`as`(Drawable::class.java)
                .load(
                    LetterAvatarDrawable(context, station.name, station.key, 0)
                )
                .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE))
                .transform(RoundedCorners(imageSize))
                .dontAnimate()

        if (!logoUrl.isNullOrEmpty()) {
            val factory = DrawableTransitionOptions()
            factory.transition(DrawableCrossFadeFactory.Builder(300).build())
            val options = factory

            // Fetched logos are kept at every disk cache level for reuse across binds, while the
            // avatar placeholder is built fresh and never disk-cached.
            Glide.with(itemView)
                .`as`(Drawable::class.java)
                .load(logoUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .transition(options)
                .transform(RoundedCorners(imageSize))
                .error(placeholder)
                .into(logoView)
        } else {
            placeholder.into(logoView)
        }

    }
}
