/*
 * Plain read-only data for one station row, identified by key.
 */
package app.station2

class Station(
    val key: String,
    val name: String?,
    val logo: String?,
    val subtitle: String?,
    val highlighted: Boolean,
    val isLoading: Boolean
)
