/*
 * Adapter for the track list, where each row shows a track's title, artist and rounded cover. The
 * cover comes from the track's coverUrl when that is non-empty and the COVER setting (default
 * true) is on. The now-playing station's logo serves as thumbnail and error fallback, or as the
 * whole image otherwise. Row clicks go to the playback controls when they are set.
 */
package app.station2

import com.bumptech.glide.request.transition.DrawableCrossFadeFactory
import android.view.LayoutInflater
import android.view.ViewGroup
import app.db2.Station
import app.secureprefs.SecurePreferences
import app.util.ClickListener
import com.bumptech.glide.Glide
import com.bumptech.glide.request.transition.BitmapTransitionFactory
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions
import player.state.StationContext
import ru.jalvebex.R
import ru.jalvebex.ui.playback_controls.PlaybackControlsFragment
import androidx.recyclerview.widget.RecyclerView

class TrackAdapter(
    private val settings: SecurePreferences
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var playbackControls: PlaybackControlsFragment? = null
    var nowPlaying: Station? = null
    var tracks: List<StationContext> = emptyList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        val view = inflater.inflate(R.layout.item_track, parent, false)

        return TrackViewHolder(view)
    }

    override fun getItemCount(): Int = tracks.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as TrackViewHolder
        val meta = tracks[position]

        // These are read on every bind, so changes to nowPlaying or playbackControls show up as
        // rows are rebound.
        val defaultLogoUrl = nowPlaying?.logo
        val controls = playbackControls

        // Init title
        holder.titleView.text = meta.title
        // Posted so the marquee starts on a later pass of the UI thread, after the new text is
        // set.
        holder.titleView.post(MarqueeStarter(holder, 0))

        // Init artist
        holder.artistView.text = meta.artist
        holder.artistView.post(MarqueeStarter(holder, 1))

        // Init view
        val itemView = holder.itemView
        val glide = Glide.with(itemView).asBitmap()

        val round = holder.roundTransform
        val defaultRequest = glide
            .transform(round)
            .load(defaultLogoUrl)

        val coverUrl = meta.coverUrl
        var request = if (coverUrl.isNotEmpty() && settings.getBooleanOrDefault("COVER", true)) {
            // The station logo request serves as thumbnail and as fallback for the cover
            Glide.with(itemView).asBitmap()
                .load(coverUrl)
                .thumbnail(defaultRequest)
                .error(defaultRequest)
        } else {
            defaultRequest
        }

        // The rounded transform is applied to the chosen request too, so the cover itself is
        // rounded, not just its fallback.
        request = request
            .transform(round)


        val options = BitmapTransitionOptions().also {
            val fadeFactory = DrawableCrossFadeFactory.Builder(200).build()

            it.transition(BitmapTransitionFactory(fadeFactory))
        }

        request.transition(options)
            .into(holder.coverView)

        // Clearing the listener matters because holders are recycled and may keep one from an
        // earlier bind.
        if (controls != null) {
            itemView.setOnClickListener(ClickListener(1, holder, controls))
        } else {
            itemView.setOnClickListener(null)
        }
    }
}
