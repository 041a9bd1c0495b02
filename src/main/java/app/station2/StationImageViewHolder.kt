package app.station2

import J1.e_2
import O0.m_2
import V0.z_2
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.player2.LetterAvatarDrawable
import app.station.edit.StationListFragment
import com.bumptech.glide.Glide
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
        // Image size comes from the station image radius, not the logo radius used by the compact
        // row.
        imageSize = view.resources.getDimensionPixelSize(R.dimen.station_image_radius)

        // Without a listener, neither the row nor the menu button gets a click handler.
        if (listener != null) {
            menuButton.setOnClickListener(StationClickListener(this, listener, 0))
            view.setOnClickListener(StationClickListener(this, listener, 1))
        }
    }

    override fun bind(station: Station) {
        val logoUrl = station.logo
        // Only the highlighted station shows the now-playing container. GONE also frees its space.
        val visibility = if (station.highlighted) {
            View.VISIBLE
        }  else {
            View.GONE
        }

        container.visibility = visibility

        val context = a.context

        // Letter avatar, shown when there is no logo or it fails to load
        var placeholder =
            Glide.with(a)
                .`as`(Drawable::class.java)
                .load(
                    LetterAvatarDrawable(context, station.name, station.key, 0)
                )
                .apply(d1.f().d(m_2.c))
                .m(z_2(imageSize), true)

        // A null or empty logo skips the logo request and loads the avatar directly.
        if (!logoUrl.isNullOrEmpty()) {
            val factory = X0.c()
            factory.a = e_2(300)
            val options = factory

            val origin = Glide.with(imageView)
                .`as`(Drawable::class.java)
                .load(logoUrl)
                .d(m_2.b)
                .transition(options)
                .m(z_2(imageSize), true)

            // On failure the placeholder request replaces the logo, with the same rounding.
            origin.error(placeholder).into(imageView)
        } else {
            placeholder.into(imageView)
        }
    }
}
