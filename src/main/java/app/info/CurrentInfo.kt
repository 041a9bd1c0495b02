/*
 * Holds the current station metadata with a list of metadata; DEFAULT uses the formatter's empty
 * metadata.
 */
package app.info

import player.state.StationContext
import player.state.TrackMetaFormatter

data class CurrentInfo(val meta: StationContext, val metaList: List<StationContext>) {

    companion object {
        val DEFAULT = CurrentInfo(TrackMetaFormatter.EMPTY_META, emptyList())
    }
}
