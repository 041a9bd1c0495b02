/*
 * RecyclerView adapter that shows the station list with one layout for every row. A viewType of 0
 * gives compact text rows and 1 gives expanded logo rows. Each bind passes the Station at that
 * position to the row holder, which routes clicks to the optional fragment listener.
 */
package app.station2

import android.view.LayoutInflater
import android.view.ViewGroup
import app.station.edit.StationListFragment
import ru.jalvebex.R
import androidx.recyclerview.widget.RecyclerView

class StationAdapter(
    private val listener: StationListFragment?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var stations: List<Station> = emptyList()
    var viewType: Int = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        // Any other viewType throws IllegalArgumentException.
        return when (viewType) {
            0 -> {
                val view = inflater.inflate(R.layout.item_station_compact, parent, false)
                StationTextViewHolder(view, listener)
            }
            1 -> {
                val view = inflater.inflate(R.layout.item_station_expanded, parent, false)
                StationImageViewHolder(view, listener)
            }
            else -> throw IllegalArgumentException()
        }
    }

    override fun getItemCount(): Int = stations.size

    /**
     * Every position reports the same type, so viewType decides the layout of all rows at once.
     */
    override fun getItemViewType(position: Int): Int = viewType

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val rowHolder = holder as RowViewHolder
        rowHolder.bind(stations[position])
    }
}
