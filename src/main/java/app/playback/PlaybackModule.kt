/*
 * Every get() is resolved by the type the constructor expects, so each needed type must have a
 * matching definition in a loaded module. Singles last as long as the Koin container; the scoped
 * block builds its objects per PlaybackService.
 */
package app.playback

import app.audio.AudioFocusManager
import app.jalvebex.media.MetadataFormatter
import app.player2.StationJsonParser
import app.player2.StationMetadataSource
import errors.ErrorHandler
import info.InfoSettings
import jalvebex.ui.AppEnvironment
import mediasession.MediaSessionCallback
import mediasession.PlaybackStateMapper
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.bind
import org.koin.dsl.module
import player.state.StationStoreHolder
import ru.jalvebex.core.service.PlaybackService
import service.ForegroundManager
import service.IntentHandler
import session.MediaButtonEventHandler

/**
 * The playback engine (one for the app) and the collaborators of PlaybackService (one set per
 * service instance, in the service's scope).
 */
val playbackModule = module {
    single { ErrorHandler() }
    single { AudioFocusManager(androidContext(), get()) }
    // The bind lets callers that ask for PlaybackCallback receive this same controller instance.
    single {
        // Its ten dependencies are looked up by parameter type, in the order of
        // PlaybackController's constructor.
        PlaybackController(androidContext(), get<AppEnvironment>(), get(), get(), get(), get(), get(), get(), get(), get())
    } bind PlaybackCallback::class
    single { StationStoreHolder(androidContext(), get()) }
    // The now-playing sheet's track history (PlaybackControlsFragment).
    single { StationJsonParser(get()) }
    // Registered only under MetadataFormatter, so lookups must ask for that abstract type.
    single<MetadataFormatter> { StationMetadataSource(androidContext(), get(), get(), get(), get()) }
    viewModel { InfoSettings(get(), get(), get()) }
    // Objects in this block are created once per PlaybackService scope and released when that
    // scope closes.
    scope<PlaybackService> {
        scoped { IntentHandler(get()) }
        scoped { ForegroundManager(get<PlaybackService>()) }
        scoped { MediaButtonEventHandler(get()) }
        scoped { MediaSessionCallback(androidContext(), get(), get()) }
        scoped { PlaybackStateMapper(androidContext(), get(), get(), get(), get()) }
    }
}
