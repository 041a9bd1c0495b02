package unnamed

import android.os.Bundle
import androidx.preference.PreferenceFragmentCompat
import ru.jalvebex.R

/**
 * The settings the TV screens use: one quality for every station (SINGLE_BITRATE) and which one
 * (PREFERRED_BITRATE), in the app's default preferences that SecurePreferences reads.
 */
class TelevisionSettingsFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.television_preferences, rootKey)
    }
}
