package ru.jalvebex.ui.settings

/** Told by a JalvebexSeekBarPreference once its stored or default value is loaded. */
fun interface PreferenceChangeListener {
    fun invoke(preference: JalvebexSeekBarPreference)
}
