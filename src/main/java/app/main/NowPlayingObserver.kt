package app.main

import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.widget.TextView
import app.db2.QualityOptions
import app.playback.PlaybackCallback
import io.reactivex.rxjava3.functions.Consumer
import player.state.PlayerState
import ru.jalvebex.AutoActivity
import ru.jalvebex.R

/**
 * Shows what plays on AutoActivity: the station name, the track title and artist, the cover and
 * the quality label; the station is kept as the one the quality button switches.
 */
class NowPlayingObserver(private val activity: AutoActivity, private val service: PlaybackCallback) : Consumer<PlayerState> {

    override fun accept(state: PlayerState) {
        val station = state.station
        activity.bitrate = if (station.hasKey()) station else null
        (activity.findCachedView(R.id.titleView) as TextView).text = station.name
        (activity.findCachedView(R.id.subtitleView) as TextView).text = state.meta.title
        (activity.findCachedView(R.id.infoView) as TextView).text = state.meta.artist
        // No cover yet (a new station or track) leaves the view empty, not a drawable without a
        // bitmap, which applyTheme could not turn into one.
        (activity.findCachedView(R.id.artworkView) as ImageView).setImageDrawable(
            state.artwork.bitmap()?.let { BitmapDrawable(activity.resources, it) }
        )

        val preferences = activity.getPreferences()
        // With SINGLE_BITRATE on (the default) the label follows PREFERRED_BITRATE, else the
        // station's own tag.
        val quality = if (preferences.getBooleanOrDefault("SINGLE_BITRATE", true)) {
            QualityOptions.getPriorityByName(preferences.getStringOrDefault("PREFERRED_BITRATE", ""))
        } else {
            QualityOptions.getPriorityByName(station.tag)
        }
        val labels = intArrayOf(R.string.bitrate_low, R.string.bitrate_medium, R.string.bitrate_high, R.string.bitrate_unknown)
        (activity.findCachedView(R.id.bitrateView) as TextView).setText(labels[quality.ordinal])

        // The themed look blurs the cover behind the screen, so it is redrawn for a new cover;
        // the LCD look has no cover.
        if (!preferences.getBoolean("LCD", false)) {
            activity.applyTheme()
        }
    }
}
