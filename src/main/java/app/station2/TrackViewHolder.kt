/*
 * Holds a track row's cover image and its marquee title and artist views, giving both texts the
 * condensed regular typeface. roundTransform is built once from the logo radius dimension.
 * TrackAdapter reuses it for every cover and fallback request of the row.
 */
package app.station2

import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import android.view.View
import android.widget.ImageView
import app.player2.TypefaceCache
import ru.jalvebex.R
import ru.jalvebex.ui.widget.MarqueeTextView
import androidx.recyclerview.widget.RecyclerView

class TrackViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    val coverView: ImageView
    val artistView: MarqueeTextView = view.findViewById(R.id.artist)
    val titleView: MarqueeTextView = view.findViewById(R.id.title)
    val roundTransform: RoundedCorners

    init {
        val context = view.context
        titleView.typeface = TypefaceCache.loadTypeface(context, "fonts/RobotoCondensed-Regular.ttf")

        roundTransform = RoundedCorners(
            view.resources.getDimensionPixelSize(R.dimen.station_logo_radius)
        )

        coverView = view.findViewById(R.id.cover)
        artistView.typeface = TypefaceCache.loadTypeface(view.context, "fonts/RobotoCondensed-Regular.ttf")
    }
}
