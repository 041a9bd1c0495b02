package app.station

/**
 * The station menu's actions on a station by key: loadKey deletes the station (a custom one, also
 * from the account's cloud store), toggleFavorite marks or unmarks it as a favourite.
 */
interface KeyHandler {
    fun loadKey(key: String)

    fun toggleFavorite(key: String)
}
