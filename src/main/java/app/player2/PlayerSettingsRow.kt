package app.player2

import androidx.fragment.app.x_2
import androidx.leanback.widget.l0_2
import app.db2.QualityOptions
import app.db2.StationRepository2
import app.playback.PlaybackCallback
import app.secureprefs.SecurePreferences
import app.util.DisposableSet
import app.util.ErrorHandler
import player.state.PlayerState
import player.state.StationStoreHolder
import ui.presenter.BaseItem

class PlayerSettingsRow(context: x_2,
                        private val settings: SecurePreferences,
                        private val errorHandler: ErrorHandler,
                        private val repository: StationRepository2,
                        private val nowPlaying: StationStoreHolder,
                        private val playbackManager: PlaybackCallback) : BaseItem(context, intArrayOf(1)) {

    private val qualityAdapter = l0_2(context, 1)
    private val bitrateAdapter = l0_2(context, 2)
    private val presenterSelector = DisposableSet(0)
    private val fallbackName = context.getString(2131951647)

    private var playbackInfo: PlayerState = PlayerState.EMPTY
    fun refreshBitrate() {
        notifyChanged()
        // Favourite stations pass 0 and all others pass 1.
        val idx = if(playbackInfo.station.favorite) 0 else 1
        bitrateAdapter.c(idx)

        // With SINGLE_BITRATE on, which is the default, the global PREFERRED_BITRATE wins.
        // Otherwise the station's own tag decides the priority.
        val priority = if(settings.getBooleanOrDefault("SINGLE_BITRATE", true)) {
            QualityOptions.getPriorityByName(settings.getStringOrDefault("PREFERRED_BITRATE", ""))
        } else {
            QualityOptions.getPriorityByName(playbackInfo.station.tag)
        }

        // The value passed is the enum ordinal, so reordering QualityOptions changes it.
        qualityAdapter.c(priority.ordinal)
    }
}
