/*
 * Holds the car screen's views: bind() casts the inflated root, the constructor finds every view
 * once by id and keeps it in a val, and the alias getters return those same instances, so either
 * naming scheme reaches the same view.
 */
package app.playerbinding

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import ru.jalvebex.R

/**
 * The views of the car screen (layout car_mode_activity). The skins name some views differently
 * from the activity; those names point at the same views.
 */
class PlayerBinding private constructor(val coordinator: CoordinatorLayout) {
    /**
     * Each lookup runs once, when the binding is built; later reads return the stored view.
     */
    val blurImage: ImageView = coordinator.findViewById(R.id.blur_image)
    val artworkContainer: View = coordinator.findViewById(R.id.artwork_container)
    val artworkCard: CardView = coordinator.findViewById(R.id.artwork_card)
    val artwork: ImageView = coordinator.findViewById(R.id.artwork)
    val infoContainer: LinearLayout = coordinator.findViewById(R.id.info_container)
    val caption: TextView = coordinator.findViewById(R.id.caption)
    val stationText: TextView = coordinator.findViewById(R.id.station_text)
    val artistText: TextView = coordinator.findViewById(R.id.artist_text)
    val trackText: TextView = coordinator.findViewById(R.id.track_text)
    val divider: View = coordinator.findViewById(R.id.divider)
    val panelCard: CardView = coordinator.findViewById(R.id.panel_card)
    val bitrate: TextView = coordinator.findViewById(R.id.bitrate)
    val previous: ImageView = coordinator.findViewById(R.id.previous)
    val playButton: FloatingActionButton = coordinator.findViewById(R.id.play_button)
    val next: ImageView = coordinator.findViewById(R.id.next)
    val skinButton: ImageView = coordinator.findViewById(R.id.skin_button)
    val banner: ImageView = coordinator.findViewById(R.id.banner)

    // The skins' names for the same views.
    val rootLayout: View get() = coordinator
    /**
     * Each alias is a getter that returns the named field, not a copy, so a change made through
     * either name affects the one view.
     */
    val titleText: TextView get() = caption
    val previousIcon: ImageView get() = previous
    val nextIcon: ImageView get() = next
    val modeIcon: ImageView get() = skinButton
    /**
     * menuIcon and moreIcon both resolve to banner, so styling one also styles the other.
     */
    val menuIcon: ImageView get() = banner
    val moreIcon: ImageView get() = banner

    /**
     * The constructor is private, so bind is the only way to build a binding; a root that is not a
     * CoordinatorLayout fails the cast with ClassCastException.
     */
    companion object {
        @JvmStatic
        fun bind(view: View): PlayerBinding = PlayerBinding(view as CoordinatorLayout)
    }
}
