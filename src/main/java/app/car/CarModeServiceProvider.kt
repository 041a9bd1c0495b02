/*
 * Hands the car screen its settings, repository and playback model straight from Koin, and builds
 * its radio service around one Koin-resolved dependency.
 */
package app.car

import app.db2.StationRepository2
import app.playback.PlaybackCallback
import app.radio.RadioServiceImpl
import app.secureprefs.SecurePreferences
import org.koin.android.ext.android.get
import ru.jalvebex.car.CarModeActivity

/**
 * The car screen's dependencies, from the app's Koin container.
 */
object CarModeServiceProvider {
    @JvmStatic
    fun createSettings(activity: CarModeActivity): SecurePreferences = activity.get()

    /**
     * Each call constructs a new RadioServiceImpl, so callers hold their own instance.
     */
    @JvmStatic
    fun createRadioService(activity: CarModeActivity): RadioServiceImpl = RadioServiceImpl(activity.get())

    @JvmStatic
    fun createRepository(activity: CarModeActivity): StationRepository2 = activity.get()

    /**
     * Yields the single PlaybackController, which playbackModule binds to PlaybackCallback.
     */
    @JvmStatic
    fun createModel(activity: CarModeActivity): PlaybackCallback = activity.get()
}
