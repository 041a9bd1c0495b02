/*
 * Click handler for compact station rows. Mode 0 opens the station menu and does nothing without a
 * listener, while other modes scroll to the station. Both use the holder's position at click time.
 */
package app.station2

import android.view.View
import app.station.edit.StationListFragment

class TextClickListener(
    private val holder: StationTextViewHolder,
    private val listener: StationListFragment?,
    private val field: Int
) : View.OnClickListener {

    override fun onClick(view: View?) {
        when (field) {
            0 -> {
                val index = holder.bindingAdapterPosition
                // -1: the holder has no adapter position
                if (index != -1) {
                    listener?.showStationMenu(index)
                }
            }
            else -> {
                val index = holder.bindingAdapterPosition
                if (index != -1) {
                    listener!!.scrollToStation(index)
                }
            }
        }
    }
}
