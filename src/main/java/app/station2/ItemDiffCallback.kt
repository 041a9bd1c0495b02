package app.station2

import fragment.effects.FragmentOpsBase
import player.state.StationContext

// Mode 0 compares track metadata, any other mode compares stations.
class ItemDiffCallback(
    private val field: Int,
    oldList: List<Any>,
    newList: List<Any>?
) : FragmentOpsBase<Any>(oldList, newList) {

    /**
     * Stations show the same content only when key, name, logo and highlighted are all equal, so a
     * change to any of them updates the item in place.
     */
    override fun areContentsTheSame(
        oldItem: Any,
        newItem: Any
    ): Boolean {
        return when (field) {
            // Each cast throws if the list holds the other type for this mode.
            0 -> (oldItem as StationContext) == (newItem as StationContext)
            else -> {
                oldItem as Station
                newItem as Station
                oldItem.key == newItem.key
                        && oldItem.name == newItem.name
                        && oldItem.logo == newItem.logo
                        && oldItem.highlighted == newItem.highlighted
            }
        }
    }

    /**
     * The same item: compares only the track id or the station key.
     */
    override fun areItemsTheSame(
        oldItem: Any,
        newItem: Any
    ): Boolean {
        return when (field) {
            0 -> (oldItem as StationContext).id == (newItem as StationContext).id
            else -> (oldItem as Station).key == (newItem as Station).key
        }
    }
}
