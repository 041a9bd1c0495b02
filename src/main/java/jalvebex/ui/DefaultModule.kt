package jalvebex.ui

import androidx.room.Room
import app.db2.StationDaoUtils
import app.db2.StationRepository
import app.playback.playbackModule
import app.secureprefs.SecurePreferences
import home.homeModule
import logging.Logger
import okhttp3.OkHttpClient
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.dsl.module
import ru.jalvebex.core.db.StationDatabase
import sync.di.SettingsStore

/**
 * The app's Koin definitions, loaded first at start, with the screens' and the player's modules
 * included.
 */
object DefaultModule {
    @JvmField
    val module: Module = module {
        includes(homeModule, playbackModule)
        single { OkHttpClient() }
        // The default preferences file.
        single { SecurePreferences(androidContext()) }
        // The station database, file "database", migrated from version 1.
        single {
            Room.databaseBuilder(androidContext().applicationContext, StationDatabase::class.java, "database")
                .addMigrations(StationDaoUtils.typeZero, StationDaoUtils.typeOne, StationDaoUtils.typeTwo)
                .addMigrations(StationDaoUtils.typeThree, StationDaoUtils.typeFour, StationDaoUtils.typeFive)
                .build()
        }
        single { get<StationDatabase>().stationDao() }
        single { StationRepository(get(), get<SecurePreferences>()) }
        single { AppEnvironment(androidContext(), get()) }
        single { station.StationRepository(get(), get(), get()) }
        single { SettingsStore() }
        single { app.station.StationStore() }
        single { Logger(androidContext()) }
        single<app.station.KeyHandler> { app.station.StationKeyHandler(get(), get(), io.reactivex.rxjava3.functions.Action {}) }
        single { app.widget.WidgetViewsFactory(androidContext(), get()) }
        // The widgets' controller is the one the app starts (JalvebexApplication.widgetUpdater).
        single { (androidContext() as ru.jalvebex.JalvebexApplication).widgetUpdater.value }
    }
}
