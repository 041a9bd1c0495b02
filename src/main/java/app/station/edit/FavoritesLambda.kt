package app.station.edit

import app.db2.Station
import errors.ErrorHandler

/**
 * The TV screens' stream callbacks: for a
 * MainBrowseFragment a station list fills the favourites row, for an ItemsFragment the grid, and
 * for an ErrorHandler an error is reported.
 */
internal class FavoritesLambda private constructor(private val receiver: Any) : (Any) -> Unit {
    constructor(fragment: MainBrowseFragment) : this(fragment as Any)
    constructor(fragment: ItemsFragment) : this(fragment as Any)
    constructor(errorHandler: ErrorHandler, @Suppress("UNUSED_PARAMETER") kind: Int) : this(errorHandler as Any)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any) {
        when (receiver) {
            is MainBrowseFragment -> receiver.setFavoriteList(p1 as List<Station>)
            is ItemsFragment -> receiver.setStations(p1 as List<Station>)
            else -> (receiver as ErrorHandler).onError(p1 as Throwable)
        }
    }
}
