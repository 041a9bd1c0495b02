package ru.jalvebex.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.widget.TextView
import app.db2.StationRepository
import app.playback.PlaybackController
import app.playback.PlaybackState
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
        val widgetId = shadowOf(manager).createWidget(WidgetProvider::class.java, R.layout.app_widget)
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setClass(app, WidgetProvider::class.java))
        Host.sync(force = true)
        val controller: PlaybackController = GlobalContext.get().get()
        val repository: StationRepository = GlobalContext.get().get()
        val service = Robolectric.buildService(PlaybackService::class.java).create().get()

        val station = repository.getStation("alpha").subscribeOn(Schedulers.io()).blockingGet()!!
        assertTrue(Host.startsPlaying(controller, "alpha") { controller.play(station) })
        fun widgetText() = shadowOf(manager).getViewFor(widgetId).let { view ->
            listOf(R.id.title, R.id.artist, R.id.album).map { view.findViewById<TextView>(it).text.toString() }
        }
        assertTrue(widgetText().toString(), Host.waitFor { "Stub Alpha FM" in widgetText() })

        // The play/pause button's intent reaches the playback service.
        shadowOf(app).clearStartedServices()
        shadowOf(manager).getViewFor(widgetId).findViewById<android.view.View>(R.id.play_pause).performClick()
        val toggle = shadowOf(app).nextStartedService
        assertEquals("ru.jalvebex.core.TOGGLE", toggle.action)
        service.onStartCommand(toggle, 0, 1)
        assertTrue(Host.waitFor { controller.playbackState == PlaybackState.PAUSED })
    }

    @Test
    fun theConfigurationScreenSavesTheChoiceForItsWidgetOrReportsCancel() {
        val manager = AppWidgetManager.getInstance(app)
        val widgetId = shadowOf(manager).createWidget(WidgetProvider::class.java, R.layout.app_widget)
        val configured = Robolectric.buildActivity(
            WidgetConfigurationActivity::class.java,
            Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        ).setup().get()
        configured.findViewById<android.widget.CompoundButton>(R.id.switchA).let { it.isChecked = false }
        configured.onOptionsItemSelected(RoboMenuItem(R.id.action_apply))
        assertEquals(Activity.RESULT_OK, shadowOf(configured).resultCode)
        assertEquals(widgetId, shadowOf(configured).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        assertTrue(configured.isFinishing)
        assertEquals(false, app.getSharedPreferences("widget", 0).getBoolean("widget_${widgetId}_status", true))

        val unplaced = Robolectric.buildActivity(WidgetConfigurationActivity::class.java).setup().get()
        unplaced.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unplaced).resultCode)
        assertTrue(unplaced.isFinishing)
    }
}
