package app.station.edit

class SettingsLazyResolver(
    private val source: TimerDialogFragment,
    private val kind: Int,
) : () -> Any {

    /**
     * Kind 0 resolves SecurePreferences from Koin; any other kind resolves PlaybackCallback.
     */
    override fun invoke(): Any = when (kind) {
        0 -> getKoin(source).get<SecurePreferences>()
        else -> getKoin(source).get<PlaybackCallback>()
    }
}
