/*
 * A deferred Koin lookup for a TimerDialogFragment: kind 0 returns SecurePreferences and any other
 * kind PlaybackCallback, looked up again on each invoke.
 */
package app.station.edit

import app.playback.PlaybackCallback
import app.secureprefs.SecurePreferences
import org.koin.android.ext.android.getKoin

class SettingsLazyResolver(
    private val source: TimerDialogFragment,
    private val kind: Int,
) : () -> Any {

    override fun invoke(): Any = when (kind) {
        0 -> source.getKoin().get<SecurePreferences>()
        else -> source.getKoin().get<PlaybackCallback>()
    }
}
