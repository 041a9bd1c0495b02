/*
 * Runnable posted to a track row that starts the title marquee (0) or the artist marquee.
 */
package app.station2

class MarqueeStarter(
    private val holder: TrackViewHolder,
    private val field: Int
) : Runnable {

    override fun run() {
        when (field) {
            0 -> holder.titleView.startMarquee()
            else -> holder.artistView.startMarquee()
        }
    }
}
