/*
 * Resolves one dependency from the scope that ScopeAccess gives for the fragment, choosing it by
 * kind, and looks the type up again on every invoke. Kind 0 wraps the SecurePreferences found
 * there in a new TrackAdapter, kinds 1 to 4 return the lookup itself, and any other kind returns
 * the fragment.
 */
package playbackcontrols

import app.db2.StationRepository2
import app.playback.PlaybackCallback
import app.secureprefs.SecurePreferences
import app.station2.TrackAdapter
import player.state.StationStoreHolder
import ru.jalvebex.ui.playback_controls.PlaybackControlsFragment

class DependencyProvider(
    val fragment: PlaybackControlsFragment,
    val kind: Int
) : () -> Any? {

    override fun invoke(): Any? = when (kind) {
        0 -> TrackAdapter(
            ScopeAccess.scopeOf(fragment).get(null, null, SecurePreferences::class) as SecurePreferences
        )
        1 -> ScopeAccess.scopeOf(fragment).get(null, null, StationRepository2::class)
        2 -> ScopeAccess.scopeOf(fragment).get(null, null, SecurePreferences::class)
        3 -> ScopeAccess.scopeOf(fragment).get(null, null, StationStoreHolder::class)
        4 -> ScopeAccess.scopeOf(fragment).get(null, null, PlaybackCallback::class)
        else -> fragment
    }
}
