/*
 * Acts as a zero-argument function whose result depends on kind: each kind casts target to one
 * expected type and builds, looks up or returns a value from it. LazyOpenHelper uses it as a lazy
 * initializer, so invoke runs once, on first access. A target of the wrong type fails with
 * ClassCastException when invoke runs, not at construction.
 */
package app.db

import android.app.PendingIntent
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.support.v4.media.a_2
import androidx.lifecycle.H_2
import androidx.lifecycle.O_2
import androidx.media.AudioAttributesCompat
import audio.AudioFocusHolder
import grid.StationsGridModel
import instances.ScopeBinding
import lookup.ScopeLookup
import media.Api21AttributesBuilder
import media.Api26AttributesBuilder
import media.AttributesBuilder
import media.BaseAttributesBuilder
import media.FocusRequest
import parameters.ListHolder
import playback.PlaybackHolder
import player.PlaybackActions
import prefs.ServiceHolder
import reactive.ServiceClient
import reactive.ServiceFactory
import reactive.ServiceSource
import ru.jalvebex.core.db.StationDatabase_Impl
import ru.jalvebex.widget.WidgetConfigurationActivity
import scope.ScopeState
import app.db3.SharedStatement
import app.db2.Station
import app.db2.StationDao
import station.StationRepository
import theme.ThemeHolder
import app.station.edit.EditStationDialogFragment
import app.station.edit.SearchFragment
import app.station.edit.StationsGridFragment
import app.widget.WidgetController
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Lambda

class ProviderLambda(
  val target: Any?,
  val kind: Int,
) : Lambda<Any?>(0), Function0<Any?> {

  override fun invoke(): Any? = when (kind) {
    KIND_OPEN_HELPER -> {
      // Reads writeAheadLogging at creation time, so a flag set on LazyOpenHelper before first
      // access still reaches the new helper.
      val self = target as LazyOpenHelper
      FrameworkOpenHelper(self.context, self.name, OpenCallback(), self.callback).also {
        it.setWriteAheadLoggingEnabled(self.writeAheadLogging)
      }
    }
    // Tears a scope down in order: drops its callbacks and source, marks it closed, strips its
    // values from every ScopeBinding, then unregisters the scope id; the branch yields Unit.
    KIND_CLOSE_SCOPE -> run {
      val state = target as ScopeState
      val container = state.container
      val id = state.id
      container.logger.log("|- (-) Scope - id:'" + id + "'")
      // null-checks every registered callback before dropping them
      state.callbacks.forEach { it.javaClass }
      state.callbacks.clear()
      state.source = null
      state.closed = true
      val registry = container.scopeRegistry
      // Each binding holds values keyed by scope id, so only this scope's entry is removed from
      // each one.
      registry.container.instanceRegistry.instances.values
        .filterIsInstance<ScopeBinding>()
        .forEach { binding ->
          binding.valuesByScope.remove(id)
        }
      registry.scopes.remove(id)
      Unit
    }
    KIND_PARAMS -> "| >> parameters " + (target as ListHolder) + " "
    KIND_AUDIO_FOCUS_REQUEST -> {
      val sdk = Build.VERSION.SDK_INT
      // Picks the builder by SDK level: 26 and up uses the API 26 builder, 21 to 25 the API 21
      // one, anything older the base one; for example, SDK 23 picks Api21AttributesBuilder.
      val builder: AttributesBuilder = if (sdk >= 26) {
        Api26AttributesBuilder()
      } else if (sdk >= 21) {
        Api21AttributesBuilder()
      } else {
        BaseAttributesBuilder()
      }
      builder.applyUsage()
      builder.applyContentType()
      builder.applyFlags()
      val attributes = AudioAttributesCompat(builder.build())
      val listener = (target as AudioFocusHolder).listener
      val handler = Handler(Looper.getMainLooper())
      // The null-listener check runs only after the attributes and main-looper handler are built,
      // and fails with IllegalArgumentException.
      if (listener == null) {
        throw IllegalArgumentException("OnAudioFocusChangeListener must not be null")
      }
      FocusRequest(listener, handler, attributes)
    }
    KIND_STATION -> (target as Station)
    KIND_STATION_DAO -> StationDao(target as StationDatabase_Impl)
    KIND_PLAYBACK_ACTIONS -> {
      val ctx = (target as PlaybackHolder).context
      // The open action uses this app's own launch intent with FLAG_IMMUTABLE; each other action
      // passes an action string and its own fixed request code to a_2.m.
      PlaybackActions(
        play = a_2.m(ctx, "ru.jalvebex.core.PLAY", -1951535091),
        stop = a_2.m(ctx, "ru.jalvebex.core.STOP", -1414677826),
        open = PendingIntent.getActivity(
          ctx,
          -1163005939,
          ctx.packageManager.getLaunchIntentForPackage(ctx.packageName),
          PendingIntent.FLAG_IMMUTABLE
        ),
        pause = a_2.m(ctx, "ru.jalvebex.core.PAUSE", -559030611),
        next = a_2.m(ctx, "ru.jalvebex.core.SKIP_TO_NEXT", -559038737),
        prev = a_2.m(ctx, "ru.jalvebex.core.SKIP_TO_PREVIOUS", -1091576147),
      )
    }
    KIND_SERVICE_FACTORY -> {
      val prefs = target as SharedPreferences
      // Wraps the preferences in a ServiceHolder, that in a ServiceSource, then a ServiceClient,
      // and returns a ServiceFactory around the client.
      val source = ServiceSource(ServiceHolder(prefs, 25), 0)
      AtomicReference<Any?>()
      ServiceFactory(ServiceClient(source))
    }
    KIND_OWNER_STATE -> H_2.b(target as O_2)
    KIND_SEARCH_VIEW_MODEL -> (target as SearchFragment).viewModel
    KIND_STRING_PARAMS -> ListHolder(arrayOf(target as String).toMutableList(), 2)
    // The next three kinds resolve a class from the scope that ScopeLookup returns for the given
    // fragment or activity, passing null for both other arguments.
    KIND_GRID_MODEL -> ScopeLookup.scopeOf(target as StationsGridFragment)
      .get(null, null, StationsGridModel::class)
    KIND_STATION_REPOSITORY -> ScopeLookup.scopeOf(target as EditStationDialogFragment)
      .get(null, null, StationRepository::class)
    KIND_WIDGET_CONTROLLER -> ScopeLookup.scopeOf(target as WidgetConfigurationActivity)
      .get(null, null, WidgetController::class)
    // Opens the private preferences file named widget through the controller's context.
    KIND_WIDGET_PREFS -> (target as WidgetController).context
        .getSharedPreferences("widget", Context.MODE_PRIVATE)
    // Returns the holder itself; any kind not matched above, including values outside the
    // constants below, is cast to SharedStatement and has createStatement called on it.
    KIND_THEME -> target as ThemeHolder
    else -> (target as SharedStatement).createStatement()
  }

  /**
   * Values 0 to 15 select the named branches of invoke; each must be paired with a target of the
   * matching type.
   */
  companion object {
    const val KIND_OPEN_HELPER = 0
    const val KIND_CLOSE_SCOPE = 1
    const val KIND_PARAMS = 2
    const val KIND_AUDIO_FOCUS_REQUEST = 3
    const val KIND_STATION = 4
    const val KIND_STATION_DAO = 5
    const val KIND_PLAYBACK_ACTIONS = 6
    const val KIND_SERVICE_FACTORY = 7
    const val KIND_OWNER_STATE = 8
    const val KIND_SEARCH_VIEW_MODEL = 9
    const val KIND_STRING_PARAMS = 10
    const val KIND_GRID_MODEL = 11
    const val KIND_STATION_REPOSITORY = 12
    const val KIND_WIDGET_CONTROLLER = 13
    const val KIND_WIDGET_PREFS = 14
    const val KIND_THEME = 15
  }
}
