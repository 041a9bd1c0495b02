package player.state

/**
 * The now-playing store as the sheet names it.
 */
typealias PlayerController = StationStoreHolder
