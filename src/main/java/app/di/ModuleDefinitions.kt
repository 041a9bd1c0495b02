/*
 * Builds the objects of a dependency graph, one object per call, choosing the recipe by the
 * integer kind held in each instance. Every branch from 0 to 16 casts the first argument to
 * DependencyScope, asks it for each dependency by class, casts the results and passes them to a
 * constructor. Most branches are plain constructor calls, kind 2 opens shared preferences, and
 * kind 3 assembles and validates a StationDatabase through a builder, a config object and
 * reflection. Branches depend on each other's products by type: kind 4 asks the scope for the
 * StationDatabase that kind 3 builds, and kind 6 for the ResourceSize that kind 1 builds.
 */
package app.di

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import androidx.activity.h_2
import app.audio.AudioHandler
import app.audio.AudioSettings
import app.client.Client
import app.client.ClientBuilder
import app.clientparts.ConfigComponent
import app.clientparts.IndexedConfigComponent
import app.db2.StationDao
import app.db2.StationDaoUtils
import app.db2.StationMigration
import app.db2.StationRepository
import app.db2.StationUpdater
import app.dbsupport.TransactionQueue
import app.errors.ErrorHandler
import app.executors.TaskExecutors
import app.failures.MissingContextException
import app.inject.DependencyScope
import app.media.MediaCallbackBridge
import app.media.MediaConfigAdapter
import app.media.MediaServiceHandler
import app.jalvebex.media.MetadataFormatter
import app.persistence.AutoCloseOpenHelper
import app.persistence.CopyOpenHelper
import app.persistence.DatabaseBuilder
import app.persistence.DatabaseConfig
import app.playback.PlaybackCallback
import app.playback.PlaybackListener
import app.playback.PlaybackManager
import app.playback.PlaybackSession
import app.prefs.ArtworkResizer
import app.secureprefs.SecurePreferences
import sync.di.SettingsStore
import app.sqlite.OpenHelperFactory
import app.stations.StationQueue
import app.stations.StationSource
import app.sync.SyncManager
import com.google.protobuf.a0_2
import java.util.BitSet
import kotlin.jvm.internal.Lambda
import mediasession.MediaButtonHandler
import mediasession.MediaSessionCallback
import mediasession.MediaSessionConnector
import mediasession.PlaybackStateMapper
import app.playback.PlaybackController
import player.state.PlayerConfig
import player.state.ResourceSize
import player.state.StationStoreHolder
import ru.jalvebex.core.db.StationDatabase
import ru.jalvebex.core.service.PlaybackService

// Dependency definitions; [kind] selects which object is built.
class ModuleDefinitions(@JvmField val kind: Int) :
    Lambda<Any>(2), Function2<Any, Any, Any> {

    /**
     * Named shared instances exist only for kinds 0 through 4; an instance keeps nothing but its
     * kind, so one instance can be invoked any number of times.
     */
    companion object {
        @JvmField
        val PIPELINE_FACTORY = ModuleDefinitions(0)
        @JvmField
        val RESOURCE_SIZES = ModuleDefinitions(1)
        @JvmField
        val PREFERENCES_STORE = ModuleDefinitions(2)
        @JvmField
        val DATABASE_PROVIDER = ModuleDefinitions(3)
        @JvmField
        val STATION_DAO_PROVIDER = ModuleDefinitions(4)
    }

    /**
     * The arity 2 given to Lambda matches the two parameters; for kinds 0 to 16 the scope must be
     * a DependencyScope or the cast throws ClassCastException, while any other kind, negative ones
     * included, reaches the else branch and returns a new SyncManager without reading either
     * argument.
     */
    override fun invoke(scope: Any, parametersHolder: Any): Any = when (kind) {
        0 -> {
            val sc = scope as DependencyScope
            // The builder's component list is filled in order, ConfigComponent first and then
            // IndexedConfigComponent with index 0, and Client is constructed only after both are
            // in it.
            val builder = ClientBuilder()
            val firstConfig = sc.get(null, null, PlayerConfig::class) as PlayerConfig
            val firstComponent = ConfigComponent(firstConfig)
            val components = builder.components
            components.add(firstComponent)
            val secondConfig = sc.get(null, null, PlayerConfig::class) as PlayerConfig
            components.add(IndexedConfigComponent(secondConfig, 0))
            Client(builder)
        }
        1 -> {
            val loaded = (scope as DependencyScope).get(null, null, Context::class) as Context
            val res = loaded.resources
            // Each dimension is read in pixels and capped at 600, so a 720 px value becomes 600
            // while 480 px stays 480.
            ResourceSize(
                minOf(res.getDimensionPixelSize(2131165350), 600),
                minOf(res.getDimensionPixelSize(2131165592), 600)
            )
        }
        2 -> {
            val sc = scope as DependencyScope
            val appContext = try {
                sc.get(null, null, Context::class) as Context
            } catch (ex: Exception) {
                // Any failure while resolving Context is replaced by MissingContextException(0),
                // so the cause is not carried along.
                throw MissingContextException(0)
            }
            // The file name is the package name plus "_preferences", e.g. package "x.y" gives
            // "x.y_preferences"; mode 0 is Context.MODE_PRIVATE.
            val prefs = appContext.getSharedPreferences("${appContext.packageName}_preferences", 0)
            SecurePreferences(prefs)
        }
        3 -> {
            val sc = scope as DependencyScope
            val context = sc.get(null, null, Context::class) as Context
            val application = context.applicationContext
            if ("database".isBlank()) {
                throw IllegalArgumentException(
                    "Cannot build a database with null or empty name. If you are trying to create an in memory database, use Room.inMemoryDatabaseBuilder"
                )
            }
            val builder = DatabaseBuilder(application)
            // Six migrations from StationDaoUtils are registered, in two calls of three each,
            // before any validation runs.
            builder.addMigrations(StationDaoUtils.typeZero, StationDaoUtils.typeOne, StationDaoUtils.typeTwo)
            builder.addMigrations(StationDaoUtils.typeThree, StationDaoUtils.typeFour, StationDaoUtils.typeFive)
            // A missing executor is taken from the other one, or both from the shared I/O executor
            val queryExecutor = builder.queryExecutor
            // Four cases: both executors missing gives both the shared I/O executor; only a query
            // executor copies it to transactions; only a transaction executor copies it to
            // queries; both set leaves them unchanged.
            if (queryExecutor == null && builder.transactionExecutor == null) {
                val ioExecutor = TaskExecutors.ioExecutor
                builder.transactionExecutor = ioExecutor
                builder.queryExecutor = ioExecutor
            } else if (queryExecutor != null && builder.transactionExecutor == null) {
                builder.transactionExecutor = queryExecutor
            } else if (queryExecutor == null) {
                builder.queryExecutor = builder.transactionExecutor
            }
            val migrationVersions = builder.migrationVersions
            val destructiveStartVersions = builder.destructiveStartVersions
            // A migration version that also appears among the destructive start versions aborts
            // the build; with no migration versions the check is skipped.
            if (migrationVersions != null) {
                for (version in migrationVersions) {
                    if (destructiveStartVersions.contains(version)) {
                        throw IllegalArgumentException(
                            a0_2.i(
                                version,
                                "Inconsistency detected. A Migration was supplied to addMigration(Migration... migrations) that has a start or end version equal to a start version supplied to fallbackToDestructiveMigrationFrom(int... startVersions). Start version: "
                            ).toString()
                        )
                    }
                }
            }
            val helperFactory = OpenHelperFactory()
            if (builder.autoCloseTimeout > 0L) {
                throw IllegalArgumentException("Required value was null.")
            }
            var journalMode = builder.journalMode
            // A journal mode of 0 is rejected before any config exists; 1 is resolved below; any
            // other value goes into the config as given.
            if (journalMode == 0) {
                throw NullPointerException()
            }
            val builderContext = builder.context
            if (journalMode == 1) {
                // Automatic mode is resolved to 3 or 2 depending on the activity manager
                val sdk = Build.VERSION.SDK_INT
                val manager = builderContext.getSystemService("activity") as? ActivityManager
                // With no ActivityManager the mode is 2; with one present it is 3 below SDK 19,
                // and from SDK 19 it is 3 only when h_2.c returns false for the manager, otherwise
                // 2.
                journalMode = if (manager != null && (if (sdk >= 19) !h_2.c(manager) else true)) 3 else 2
            }
            val configQueryExecutor = builder.queryExecutor
                ?: throw IllegalArgumentException("Required value was null.")
            val configTransactionExecutor = builder.transactionExecutor
                ?: throw IllegalArgumentException("Required value was null.")
            val migrationContainer = builder.migrationContainer
            val callbacks = builder.callbacks
            val migrationRequired = builder.migrationRequired
            val typeConverters = builder.typeConverters
            val autoMigrationSpecs = builder.autoMigrationSpecs
            // From here the database reads journal mode, callbacks and executors from this config,
            // not from the builder, so the resolved values are the ones that take effect.
            val config = DatabaseConfig(
                builderContext,
                helperFactory,
                migrationContainer,
                callbacks,
                journalMode,
                configQueryExecutor,
                configTransactionExecutor,
                migrationRequired,
                destructiveStartVersions,
                typeConverters,
                autoMigrationSpecs
            )
            // Look up the generated implementation class next to StationDatabase
            val fullPackage = StationDatabase::class.java.getPackage()!!.name
            // Strips the package prefix and turns any nesting dots into underscores. For example,
            // "a.b.Outer.Inner" in package "a.b" becomes "Outer_Inner_Impl", which is loaded as
            // "a.b.Outer_Inner_Impl". For this class that gives
            // "ru.jalvebex.core.db.StationDatabase_Impl".
            var canonicalName = StationDatabase::class.java.canonicalName!!
            if (fullPackage.length != 0) {
                canonicalName = canonicalName.substring(fullPackage.length + 1)
            }
            val implName = canonicalName.replace('.', '_') + "_Impl"
            // The implementation class is loaded and initialised through StationDatabase's class
            // loader, so it must sit next to StationDatabase with the derived name.
            val instance = try {
                val implClass = Class.forName(
                    if (fullPackage.length == 0) implName else "$fullPackage.$implName",
                    true,
                    StationDatabase::class.java.classLoader
                )
                // Only the three caught exceptions are turned into RuntimeException; others from
                // this reflective call, such as NoSuchMethodException when there is no no-argument
                // constructor, propagate unchanged.
                implClass.getDeclaredConstructor().newInstance()
            } catch (ex: ClassNotFoundException) {
                throw RuntimeException(
                    "Cannot find implementation for " + StationDatabase::class.java.canonicalName +
                        ". " + implName + " does not exist"
                )
            } catch (ex: IllegalAccessException) {
                throw RuntimeException("Cannot access the constructor " + StationDatabase::class.java.canonicalName)
            } catch (ex: InstantiationException) {
                throw RuntimeException("Failed to create an instance of " + StationDatabase::class.java.canonicalName)
            }
            val database = instance as StationDatabase
            val tracker = database.tracker
            val specMap = database.autoMigrationSpecs
            // The open helper is created from the config before the spec and converter checks, so
            // a failing check throws after the helper already exists.
            database.internalOpenHelper = database.createOpenHelper(config)
            val requiredSpecs = database.requiredAutoMigrationSpecs
            val usedSpecs = BitSet()
            // Each required spec class takes the supplied spec found first when scanning from the
            // end; with supplied specs [A1, A2] both assignable to a required A, index 1 is chosen
            // and marked, index 0 stays unmarked and the loop below throws.
            for (specClass in requiredSpecs) {
                var found = -1
                for (index in autoMigrationSpecs.size - 1 downTo 0) {
                    if (specClass.isAssignableFrom(autoMigrationSpecs[index].javaClass)) {
                        usedSpecs.set(index)
                        found = index
                        break
                    }
                }
                if (found < 0) {
                    throw IllegalArgumentException(
                        "A required auto migration spec (" + specClass.canonicalName +
                            ") is missing in the database configuration."
                    )
                }
                specMap[specClass] = autoMigrationSpecs[found]
            }
            // Every supplied spec must have been matched by some required class; a leftover index
            // fails the build.
            for (index in autoMigrationSpecs.size - 1 downTo 0) {
                if (!usedSpecs.get(index)) {
                    throw IllegalArgumentException(
                        "Unexpected auto migration specs found. Annotate AutoMigrationSpec implementation with @ProvidedAutoMigrationSpec annotation or remove this spec from the builder."
                    )
                }
            }
            // Register each auto migration unless one for the same versions is already there
            for (migration in database.getAutoMigrations(specMap) as List<StationMigration>) {
                val startVersion = migration.startVersion
                val endVersion = migration.endVersion
                // Registered migrations are keyed by start version and then by end version, so an
                // auto migration for a start and end pair already present, e.g. 3 to 4, is skipped
                // and the earlier migration is kept.
                val registered = migrationContainer.migrations as LinkedHashMap<Any?, Any?>
                val containsKey = if (registered.containsKey(startVersion)) {
                    ((registered[startVersion] as Map<Any?, Any?>?) ?: emptyMap()).containsKey(endVersion)
                } else {
                    false
                }
                if (!containsKey) {
                    migrationContainer.addMigration(migration)
                }
            }
            StationDatabase.unwrapOpenHelper(CopyOpenHelper::class.java, database.openHelper)
            StationDatabase.unwrapOpenHelper(AutoCloseOpenHelper::class.java, database.openHelper)
            // Write-ahead logging is turned on only for journal mode 3; mode 2 and other values
            // turn it off.
            val writeAheadLogging = config.journalMode == 3
            database.openHelper.setWriteAheadLoggingEnabled(writeAheadLogging)
            database.callbacks = config.callbacks
            database.queryExecutor = config.queryExecutor
            // Queries use the config's executor directly, while transactions go through a
            // TransactionQueue built around the transaction executor.
            database.transactionExecutor = TransactionQueue(config.transactionExecutor)
            val requiredConverters = database.requiredTypeConverters
            val usedConverters = BitSet()
            // Type converters are matched per DAO the same way as specs, taking the supplied
            // converter found first from the end; one converter may serve several DAOs and is
            // stored once per converter class.
            for ((daoClass, converterClasses) in requiredConverters) {
                for (converterClass in converterClasses) {
                    var found = -1
                    for (index in typeConverters.size - 1 downTo 0) {
                        if (converterClass.isAssignableFrom(typeConverters[index].javaClass)) {
                            usedConverters.set(index)
                            found = index
                            break
                        }
                    }
                    if (found < 0) {
                        throw IllegalArgumentException(
                            "A required type converter ($converterClass) for " + daoClass.canonicalName +
                                " is missing in the database configuration."
                        )
                    }
                    database.typeConverters[converterClass] = typeConverters[found]
                }
            }
            // Every supplied converter must have satisfied at least one DAO requirement, otherwise
            // the build fails naming that converter.
            for (index in typeConverters.size - 1 downTo 0) {
                if (!usedConverters.get(index)) {
                    throw IllegalArgumentException(
                        "Unexpected type converter " + typeConverters[index] +
                            ". Annotate TypeConverter class with @ProvidedTypeConverter annotation or remove this converter from the builder."
                    )
                }
            }
            // The returned database already holds its open helper, executors, callbacks, auto
            // migrations and converters.
            database
        }
        4 -> {
            val sc = scope as DependencyScope
            (sc.get(null, null, StationDatabase::class) as StationDatabase).stationDao()
        }
        5 -> {
            val sc = scope as DependencyScope
            val playerConfig = sc.get(null, null, PlayerConfig::class) as PlayerConfig
            // The PlayerConfig resolved from the scope is the only input of the adapter.
            MediaConfigAdapter(playerConfig)
        }
        6 -> {
            val sc = scope as DependencyScope
            val size = sc.get(null, null, ResourceSize::class) as ResourceSize
            // The artwork resizer receives the capped sizes produced by branch 1.
            ArtworkResizer(size)
        }
        7 -> {
            val sc = scope as DependencyScope
            val ctx = sc.get(null, null, Context::class)
            val handler = sc.get(null, null, ErrorHandler::class) as ErrorHandler
            // Context is resolved first and cast only at the call, and a wrong type from the scope
            // throws ClassCastException here.
            AudioHandler(ctx as Context, handler)
        }
        8 -> {
            val sc = scope as DependencyScope
            val context = sc.get(null, null, Context::class)
            val prefs = sc.get(null, null, SecurePreferences::class)
            val settings = sc.get(null, null, SettingsStore::class)
            val callbackA = sc.get(null, null, PlaybackCallback::class)
            val callbackB = sc.get(null, null, MetadataFormatter::class) as MetadataFormatter
            // Five dependencies are resolved in turn and passed in the same order as they were
            // fetched; the last is cast at its lookup, the others at the call.
            PlaybackController(
                context as Context,
                prefs as SecurePreferences,
                settings as SettingsStore,
                callbackA as PlaybackCallback,
                callbackB
            )
        }
        9 -> {
            val sc = scope as DependencyScope
            val context = sc.get(null, null, Context::class)
            val playerConfig = sc.get(null, null, PlayerConfig::class)
            val stationSource = sc.get(null, null, StationSource::class)
            val prefs = sc.get(null, null, SecurePreferences::class)
            val client = sc.get(null, null, Client::class)
            val stationQueue = sc.get(null, null, StationQueue::class)
            val errorHandler = sc.get(null, null, ErrorHandler::class)
            val stationUpdater = sc.get(null, null, StationUpdater::class)
            val audioSettings = sc.get(null, null, AudioSettings::class) as AudioSettings
            // Nine dependencies are passed in lookup order; Client here is the object branch 0
            // builds and SecurePreferences the one branch 2 builds.
            PlaybackManager(
                context as Context,
                playerConfig as PlayerConfig,
                stationSource as StationSource,
                prefs as SecurePreferences,
                client as Client,
                stationQueue as StationQueue,
                errorHandler as ErrorHandler,
                stationUpdater as StationUpdater,
                audioSettings
            )
        }
        10 -> {
            val sc = scope as DependencyScope
            val context = sc.get(null, null, Context::class)
            val storeHolder = sc.get(null, null, StationStoreHolder::class)
            val metadataFormatter = sc.get(null, null, MetadataFormatter::class)
            val stationQueue = sc.get(null, null, StationQueue::class)
            val errorHandler = sc.get(null, null, ErrorHandler::class)
            val pcb = sc.get(null, null, PlaybackCallback::class)
            val connector = sc.get(null, null, MediaSessionConnector::class)
            val listener = sc.get(null, null, PlaybackListener::class) as PlaybackListener
            // Eight dependencies are resolved and passed in lookup order, including a
            // MediaSessionConnector and a PlaybackListener that no branch here builds.
            PlaybackSession(
                context as Context,
                storeHolder as StationStoreHolder,
                metadataFormatter as MetadataFormatter,
                stationQueue as StationQueue,
                errorHandler as ErrorHandler,
                pcb as PlaybackCallback,
                connector as MediaSessionConnector,
                listener
            )
        }
        11 -> {
            val sc = scope as DependencyScope
            val service = sc.get(null, null, PlaybackService::class)
            val stationQueue = sc.get(null, null, StationQueue::class)
            val errorHandler = sc.get(null, null, ErrorHandler::class) as ErrorHandler
            // The handler receives the PlaybackService instance the scope holds together with the
            // station queue and error handler.
            MediaServiceHandler(service as PlaybackService, stationQueue as StationQueue, errorHandler)
        }
        12 -> {
            val sc = scope as DependencyScope
            val callback = sc.get(null, null, PlaybackCallback::class) as PlaybackCallback
            // The button handler wraps the PlaybackCallback resolved from the scope; branch 13
            // later asks the scope for this handler type.
            MediaButtonHandler(callback)
        }
        13 -> {
            val sc = scope as DependencyScope
            val playbackProxy = sc.get(null, null, PlaybackCallback::class)
            val buttonHandler = sc.get(null, null, MediaButtonHandler::class) as MediaButtonHandler
            // The session callback pairs the PlaybackCallback with the MediaButtonHandler from
            // branch 12.
            MediaSessionCallback(playbackProxy as PlaybackCallback, buttonHandler)
        }
        14 -> {
            val sc = scope as DependencyScope
            val appContext = sc.get(null, null, Context::class)
            val securePrefs = sc.get(null, null, SecurePreferences::class)
            val playerConfig = sc.get(null, null, PlayerConfig::class)
            val storeHolder = sc.get(null, null, StationStoreHolder::class)
            val errorHandler = sc.get(null, null, ErrorHandler::class)
            val pcb = sc.get(null, null, PlaybackCallback::class)
            val metadataFormatter = sc.get(null, null, MetadataFormatter::class)
            val mediaSessionCallback = sc.get(null, null, MediaSessionCallback::class) as MediaSessionCallback
            // The state mapper's last argument is the MediaSessionCallback built by branch 13, so
            // this recipe sits at the end of the chain from branch 12 through 13.
            PlaybackStateMapper(
                appContext as Context,
                securePrefs as SecurePreferences,
                playerConfig as PlayerConfig,
                storeHolder as StationStoreHolder,
                errorHandler as ErrorHandler,
                pcb as PlaybackCallback,
                metadataFormatter as MetadataFormatter,
                mediaSessionCallback
            )
        }
        15 -> {
            val sc = scope as DependencyScope
            val callback = sc.get(null, null, PlaybackCallback::class) as PlaybackCallback
            // The bridge wraps the same PlaybackCallback type that branches 12 and 13 request.
            MediaCallbackBridge(callback)
        }
        16 -> {
            val sc = scope as DependencyScope
            val stationDao = sc.get(null, null, StationDao::class)
            val securePrefs = sc.get(null, null, SecurePreferences::class) as SecurePreferences
            // The repository joins the DAO from branch 4 with the preferences from branch 2.
            StationRepository(stationDao as StationDao, securePrefs)
        }
        else -> SyncManager()
    }
}
