package player.state

/**
 * The now-playing state the controller publishes: the track info bound to the playing station.
 */
typealias TrackMeta = StationContext
