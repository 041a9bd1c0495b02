package app.secureprefs

import io.reactivex.rxjava3.functions.Function

/** Reads the boolean stored under [key] in [preferences], or [defaultValue] when there is none. */
class PreferenceReader(
    val preferences: SecurePreferences,
    val key: String?,
    val defaultValue: Boolean
) : Function<String, Boolean> {
    override fun apply(changedKey: String): Boolean = preferences.prefs.getBoolean(key, defaultValue)
}
