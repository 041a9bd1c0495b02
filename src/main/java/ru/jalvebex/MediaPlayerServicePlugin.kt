package ru.jalvebex

import app.db2.StationRepository
import app.playback.PlaybackCallback
import app.secureprefs.SecurePreferences
import app.widget.WidgetViewsFactory
import logging.Logger
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import player.state.StationStoreHolder

/**
 * The playback side as the home-screen widget's controller takes it: the player's station store,
 * the playback commands and state, the station repository, the widget's list factory and the log,
 * looked up in the app's Koin container when read (the app builds the controller before the
 * container may be started), with the app settings they share.
 */
class MediaPlayerServicePlugin(val settings: SecurePreferences) : KoinComponent {
    val playerStore: StationStoreHolder get() = get()
    val playback: PlaybackCallback get() = get()
    val stations: StationRepository get() = get()
    val viewsFactory: WidgetViewsFactory get() = get()
    val logger: Logger get() = get()
}
