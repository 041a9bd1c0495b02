/*
 * Serves as a mapper over untyped results, so each branch casts its input and throws
 * ClassCastException if the result has another type. Stepping wraps at both ends of the list.
 */
package app.db2

import player.state.StationContext

// Mode 0 picks the next station, mode 1 the previous one; any other mode re-keys the metadata to [origin].
class StationSelector(
  val origin: Station,
  val mode: Int
) : Function1<Any, Any> {

  override fun invoke(result: Any): Any = when (mode) {
    0 -> {
      val stationList = result as List<Station>
      val index = stationList.indexOfFirst { it.key == origin.key }
      if (index != -1) {
        // Adding size keeps the sum non-negative; for example, index 4 of 5 gives (4+5+1)%5 = 0,
        // the first station.
        stationList[(index + stationList.size + 1) % stationList.size]
      } else {
        // If origin is not in the list, the first station is taken, or origin itself when the list
        // is empty.
        stationList.firstOrNull() ?: origin
      }
    }
    1 -> {
      val stationList = result as List<Station>
      val index = stationList.indexOfFirst { it.key == origin.key }
      if (index != -1) {
        // For example, index 0 of 5 gives (0+5-1)%5 = 4, the last station.
        stationList[(index + stationList.size - 1) % stationList.size]
      } else {
        stationList.lastOrNull() ?: origin
      }
    }
    else -> {
      val meta = result as StationContext
      meta.copy(key = origin.key)
    }
  }
}
