/*
 * Robolectric tests of the home screen widget and its helper classes. A placed widget must show
 * the playing station. Its play/pause view must send the TOGGLE action, which the test passes to
 * the playback service by hand, and the player must end up paused. A list test builds
 * WidgetService's factory, reads the media ids from each row's fill-in intent, then merges one
 * into the tap template to start playback. Other tests check that LogoTransformation gives a
 * non-square logo an alpha channel, and that the configuration screen saves a per-widget setting
 * or reports a cancel.
 */
package ru.jalvebex.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.widget.RemoteViews
import android.widget.TextView
import app.db2.StationRepository
import app.playback.PlaybackController
import app.playback.PlaybackState
import app.widget.LogoTransformation
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.BitmapResource
import io.reactivex.rxjava3.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import ru.jalvebex.AppTestRunner
import ru.jalvebex.Host
import ru.jalvebex.R
import ru.jalvebex.core.service.PlaybackService

@RunWith(AppTestRunner::class)
class WidgetTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun aPlacedWidgetShowsThePlayingStationAndItsButtonTogglesPlayback() {
        val manager = AppWidgetManager.getInstance(app)
        // Robolectric's shadow manager inflates the layout for a new widget id.
        val widgetId = shadowOf(manager).createWidget(WidgetProvider::class.java, R.layout.app_widget)
        // The broadcast is addressed to the provider class, so it reaches the provider as if the
        // home screen had just placed the widget.
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setClass(app, WidgetProvider::class.java))
        Host.sync(force = true)
        val controller: PlaybackController = GlobalContext.get().get()
        val repository: StationRepository = GlobalContext.get().get()
        // The service is created directly because Robolectric records started services without
        // running them. The test later passes their intents to onStartCommand itself.
        val service = Robolectric.buildService(PlaybackService::class.java).create().get()

        // The !! fails the test if the stub data has no station "alpha".
        val station = repository.getStation("alpha").subscribeOn(Schedulers.io()).blockingGet()!!
        assertTrue(Host.startsPlaying(controller, "alpha") { controller.play(station) })
        // Each call reads the title, artist and album fields from the view that the shadow
        // currently holds for this widget id, so each poll sees the latest update.
        fun widgetText() = shadowOf(manager).getViewFor(widgetId).let { view ->
            listOf(R.id.title, R.id.artist, R.id.album).map { view.findViewById<TextView>(it).text.toString() }
        }
        // The name may appear in any one of the three fields.
        assertTrue(widgetText().toString(), Host.waitFor { "Stub Alpha FM" in widgetText() })

        // The play/pause button's intent reaches the playback service.
        shadowOf(app).clearStartedServices()
        shadowOf(manager).getViewFor(widgetId).findViewById<android.view.View>(R.id.play_pause).performClick()
        val toggle = shadowOf(app).nextStartedService
        assertEquals("ru.jalvebex.core.TOGGLE", toggle.action)
        // The intent is passed to the service with flags 0 and start id 1.
        service.onStartCommand(toggle, 0, 1)
        assertTrue(Host.waitFor { controller.playbackState == PlaybackState.PAUSED })
    }

    /** The fill-in intent that a list item's tap merges into the list's template, as the home screen does. */
    private fun RemoteViews.fillInIntent(): Intent {
        // This reads a private field by name, declared on the object's own class only, so a field
        // inherited from a superclass is not found.
        fun Any.field(name: String) = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)
        // Exactly one action in the RemoteViews' action list may have an mResponse field, or
        // single() throws.
        val response = (field("mActions") as List<*>).single { action -> action!!.javaClass.declaredFields.any { it.name == "mResponse" } }!!
        return response.field("mResponse").field("mFillIntent") as Intent
    }

    @Test
    fun theWidgetsListShowsTheFavouriteStationsAndATapOnOnePlaysIt() {
        Host.sync(force = true)
        val repository: StationRepository = GlobalContext.get().get()
        // The favourites are added as bravo, then delta, the order the list is expected to show.
        for (key in listOf("bravo", "delta")) repository.toggleFavorite(key).subscribeOn(Schedulers.io()).blockingAwait()
        val manager = AppWidgetManager.getInstance(app)
        shadowOf(manager).createWidget(WidgetProvider::class.java, R.layout.app_widget)
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setClass(app, WidgetProvider::class.java))

        // The home screen binds WidgetService for the list and refreshes its data off the main thread.
        val factory = Robolectric.buildService(WidgetService::class.java).create().get().onGetViewFactory(Intent(app, WidgetService::class.java))
        fun mediaIds(): List<String?> {
            // The refresh runs on a separate thread that is joined at once, so the rows are ready
            // when count is read.
            Thread { factory.onDataSetChanged() }.apply { start(); join() }
            // Each row gives one media_id, in row order.
            return (0 until factory.count).map { factory.getViewAt(it).fillInIntent().getStringExtra("media_id") }
        }
        // Each poll reruns the whole refresh before comparing.
        assertTrue(Host.waitFor { mediaIds() == listOf("bravo", "delta") })

        val controller: PlaybackController = GlobalContext.get().get()
        val service = Robolectric.buildService(PlaybackService::class.java).create().get()
        // The tap template names the provider class, so the broadcast reaches WidgetProvider.
        val tap = Intent("ru.jalvebex.action.WIDGET_ACTION_TOGGLE").setClass(app, WidgetProvider::class.java)
        // Row 1 is "delta". With flags 0, the merge fills in only the fields the template leaves
        // empty, and the row's extras, including media_id, are always added.
        tap.fillIn(factory.getViewAt(1).fillInIntent(), 0)
        assertTrue(Host.startsPlaying(controller, "delta") {
            app.sendBroadcast(tap)
            // Idling the main looper lets the provider handle the broadcast and start the service.
            shadowOf(Looper.getMainLooper()).idle()
            // The intent the provider started is passed on to the service so playback actually
            // begins.
            service.onStartCommand(shadowOf(app).nextStartedService, 0, 1)
        })
    }

    @Test
    fun aListedStationsLogoOfAnotherShapeKeepsTransparentMargins() {
        // The logo is 200 by 100, wider than tall, and has no alpha. Fitting it into 100 by 100
        // should leave margins that need transparency.
        val logo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).apply { setHasAlpha(false) }
        val pool = Glide.get(app).bitmapPool
        val fitted = LogoTransformation(false).transform(app, BitmapResource.obtain(logo, pool)!!, 100, 100).get()
        assertTrue(fitted.hasAlpha())
    }

    @Test
    fun theConfigurationScreenSavesTheChoiceForItsWidgetOrReportsCancel() {
        val manager = AppWidgetManager.getInstance(app)
        val widgetId = shadowOf(manager).createWidget(WidgetProvider::class.java, R.layout.app_widget)
        val configured = Robolectric.buildActivity(
            WidgetConfigurationActivity::class.java,
            Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        ).setup().get()
        // Unchecking the switch should store false for this widget's status.
        configured.findViewById<android.widget.CompoundButton>(R.id.switchA).let { it.isChecked = false }
        configured.onOptionsItemSelected(RoboMenuItem(R.id.action_apply))
        assertEquals(Activity.RESULT_OK, shadowOf(configured).resultCode)
        // The default of 0 fails the check if the result has no id extra.
        assertEquals(widgetId, shadowOf(configured).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        assertTrue(configured.isFinishing)
        // The default is true, so only a stored false passes.
        assertEquals(false, app.getSharedPreferences("widget", 0).getBoolean("widget_${widgetId}_status", true))

        // This activity is started with no widget id, and pressing home must report a cancel.
        val unplaced = Robolectric.buildActivity(WidgetConfigurationActivity::class.java).setup().get()
        unplaced.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unplaced).resultCode)
        assertTrue(unplaced.isFinishing)
    }
}
