/*
 * Acts for owner according to kind: 0 returns createFirstStationSource's result, 3 plays the first
 * station of the given list or pauses when it is empty, and any other kind pauses.
 */
package app.playback

import app.db2.Station
import kotlin.jvm.internal.Lambda

class ErrorHandler (
	@JvmField val owner: PlaybackController,
	@JvmField val kind: Int
) : Lambda<Any?> (1), Function1<Any?, Any?> {
    override fun invoke(value: Any?): Any? {
    	when (kind) {
    		0 ->
    			return owner.createFirstStationSource()

			3 -> {
				val response = (value as List<Station>)

				if (response.isEmpty())
					owner.pause2()
				else
					owner.playStation(response.first())

				return Unit
			}

    		else -> {
    			owner.pause2()
    			return Unit
    		}
    	}
    }
}
