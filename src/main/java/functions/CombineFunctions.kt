package functions

import app.db2.Station
import io.reactivex.rxjava3.functions.BiFunction
import player.state.StationContext

/**
 * Pairs the playing station with its track info (the now-playing sheet's combineLatest).
 */
object CombineFunctions : BiFunction<Station, StationContext, Pair<Station, StationContext>> {
    override fun apply(station: Station, meta: StationContext): Pair<Station, StationContext> = Pair(station, meta)
}
