package app.settings

import F5.l_2
import app.errors.ErrorHandler
import app.playback.PlaybackCallback
import app.player.PlayerViewModel
import app.secureprefs.SecurePreferences

/**
 * kind 0 resolves from the activity scope via V(). Every other kind resolves from the fragment,
 * and any kind above 2 yields PlaybackCallback.
 */
class ServiceLookup(
    val fragment: SettingsFragment,
    val kind: Int
) : () -> Any? {
    override fun invoke(): Any? =
        when (kind) {
            0 -> l_2.l(fragment.V()).a(null, null, PlayerViewModel::class) as PlayerViewModel
            1 -> l_2.l(fragment).a(null, null, SecurePreferences::class)
            2 -> l_2.l(fragment).a(null, null, ErrorHandler::class)
            else -> l_2.l(fragment).a(null, null, PlaybackCallback::class)
        }
}
