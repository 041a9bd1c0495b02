package app.car

import app.db2.Station
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import player.state.TrackMeta
import ru.jalvebex.car.CarModeActivity

/**
 * The car screen's stream callbacks, by kind: 0 the single-bitrate setting changed (the quality
 * label is redrawn), 1 a (station, track info) pair to show, 2 a new playing station, mapped to
 * the live database row of that station (so a quality or favourite change shows at once).
 */
class CarModeCallback(private val activity: CarModeActivity, private val kind: Int) : (Any?) -> Any? {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any?): Any? {
        when (kind) {
            0 -> activity.updateBitrateLabel(activity.bitrateState)
            1 -> {
                val (station, meta) = value as Pair<Station, TrackMeta>
                activity.bitrateState = station
                activity.updateBitrateLabel(station)
                val binding = activity.binding
                binding.stationText.text = station.name
                binding.artistText.text = meta.artist
                binding.trackText.text = meta.title
            }
            else -> {
                val station = value as Station
                if (!station.hasKey()) return Observable.just(station)
                return activity.getRepository().observeStation(station.key)
                    .subscribeOn(Schedulers.io())
                    .map { rows -> rows.firstOrNull() ?: station }
                    .startWithItem(station)
            }
        }
        return Unit
    }
}
