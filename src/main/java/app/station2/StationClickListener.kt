/*
 * Click handler for expanded station rows. Mode 0 opens the station menu and any other mode
 * scrolls to the station, both using the holder's adapter position.
 */
package app.station2

import android.view.View
import app.station.edit.StationListFragment

class StationClickListener(
    private val holder: StationImageViewHolder,
    private val listener: StationListFragment,
    private val field: Int
) : View.OnClickListener {

    override fun onClick(view: View?) {
        when (field) {
            0 -> {
                // The position is read at click time, so it reflects moves made since the row was
                // bound.
                val index = holder.bindingAdapterPosition
                // -1: the holder has no adapter position
                if (index != -1) {
                    listener.showStationMenu(index)
                }
            }
            else -> {
                val index = holder.bindingAdapterPosition
                if (index != -1) {
                    listener.scrollToStation(index)
                }
            }
        }
    }
}
