package app.settings

import org.koin.android.ext.android.get
import app.errors.ErrorHandler
import app.playback.PlaybackCallback
import layout.SheetInsets
import app.secureprefs.SecurePreferences

/**
 * kind 0 resolves from the activity scope via requireActivity(). Every other kind resolves from the fragment,
 * and any kind above 2 yields PlaybackCallback.
 */
class ServiceLookup(
    val fragment: SettingsFragment,
    val kind: Int
) : () -> Any? {
    override fun invoke(): Any? =
        when (kind) {
            0 -> fragment.requireActivity().get<SheetInsets>()
            1 -> fragment.get<SecurePreferences>()
            2 -> fragment.get<ErrorHandler>()
            else -> fragment.get<PlaybackCallback>()
        }
}
