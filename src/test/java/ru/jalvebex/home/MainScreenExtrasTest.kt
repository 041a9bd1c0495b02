/*
 * Checks the main screen's extras: the notice banner fetched from the server's /notification, the
 * menu items that open links, mail, dialogs and car mode, and the rate prompt timed by
 * FIRST_INSTALL_TIME in the default preferences. Outgoing intents are read from Robolectric's
 * record of started activities. Browser and mail activities are registered first so that those
 * implicit intents resolve. One test puts a local HTTP server in front of the station server by
 * repointing jalvebex.baseUrl, so it can count /notification requests and answer them with a 404
 * or non-JSON.
 */
package ru.jalvebex.home

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.widget.RatingBar
import androidx.appcompat.app.AlertDialog
import app.db2.StationRepository
import app.playback.PlaybackController
import com.sun.net.httpserver.HttpServer
import io.reactivex.rxjava3.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.jalvebex.AppTestRunner
import ru.jalvebex.Host
import ru.jalvebex.JalvebexActivity
import ru.jalvebex.R
import ru.jalvebex.StubServer
import ru.jalvebex.car.CarModeActivity
import ru.jalvebex.core.service.PlaybackService
import java.net.InetSocketAddress
import java.net.URL
import java.time.Duration
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

@RunWith(AppTestRunner::class)
class MainScreenExtrasTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Banner checks compare whole lists, so this must match the server's notice word for word.
     */
    private val notice = "Stub notice: this is the stand-in station server."

    /** A browser and a mail app, so that links and mail have somewhere to go, as on a phone. */
    private fun installBrowserAndMail() {
        val packages = shadowOf(app.packageManager)
        // Each filter carries CATEGORY_DEFAULT, which an implicit activity intent needs in order
        // to match. The https filter gets view intents, and mailto gets both send-to and view.
        for ((component, action, scheme) in listOf(
            Triple(ComponentName("org.browser", "org.browser.Main"), Intent.ACTION_VIEW, "https"),
            Triple(ComponentName("org.mail", "org.mail.Compose"), Intent.ACTION_SENDTO, "mailto"),
            Triple(ComponentName("org.mail", "org.mail.View"), Intent.ACTION_VIEW, "mailto"),
        )) {
            packages.addActivityIfNotPresent(component)
            packages.addIntentFilterForActivity(component, IntentFilter(action).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme(scheme)
            })
        }
    }

    private fun openMainScreen(): JalvebexActivity = Robolectric.buildActivity(JalvebexActivity::class.java).setup().get()

    private fun JalvebexActivity.banner(): List<String> = Host.texts(findViewById(R.id.notificationView))

    /**
     * getLatestDialog keeps returning a dialog after it closes, so only one still showing counts;
     * null means none is showing.
     */
    private fun shownDialog(): AlertDialog? = (ShadowDialog.getLatestDialog() as AlertDialog?)?.takeIf { it.isShowing }

    /** Taps the shown dialog's button; the dialog passes the tap on through the main looper. */
    private fun press(button: Int) {
        shownDialog()!!.getButton(button).performClick()
        // Idling the main looper runs the posted click, so the started intent exists before the
        // test reads it.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Each call takes the oldest recorded start off the queue, so reads must follow the order of
     * the clicks.
     */
    private fun started(): Intent = shadowOf(app).nextStartedActivity

    /** Half a second for an answer in flight to reach the screen. */
    private fun settle() = repeat(25) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(20) }

    /**
     * Lists the view and every descendant, whatever their visibility, unlike Host.texts, so that
     * widgets such as the rating bar can be found.
     */
    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    @Test
    fun theMainScreenShowsTheServersNoticeAndItsMenuItemsDoWhatTheySay() {
        installBrowserAndMail()
        Host.sync(force = true)
        val player: PlaybackController = GlobalContext.get().get()
        Robolectric.buildService(PlaybackService::class.java).create()
        val activity = openMainScreen()
        assertTrue(Host.waitFor { activity.banner() == listOf(notice) })
        // Closing takes effect at once, so the empty banner is checked without waiting.
        activity.findViewById<View>(R.id.notificationCloseButton).performClick()
        assertTrue(activity.banner().isEmpty())

        shadowOf(activity).clickMenuItem(R.id.action_support_channel)
        assertEquals("https://t.me/radiohelpdesk", started().also { assertEquals(Intent.ACTION_VIEW, it.action) }.dataString)

        shadowOf(activity).clickMenuItem(R.id.action_vkontakte)
        // The same item opens one dialog each time: its positive button leads to one link and its
        // neutral button to another.
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("https://vk.com/radioappclub", started().dataString)
        shadowOf(activity).clickMenuItem(R.id.action_vkontakte)
        press(DialogInterface.BUTTON_NEUTRAL)
        assertEquals("https://telegram.me/radioappclub", started().dataString)

        shadowOf(activity).clickMenuItem(R.id.action_feedback)
        press(DialogInterface.BUTTON_POSITIVE)
        started().let {
            assertEquals(Intent.ACTION_SENDTO, it.action)
            assertTrue(it.getStringExtra(Intent.EXTRA_SUBJECT)!!.contains("Feedback"))
            // The mail body starts with the app's version line, and the subject names feedback.
            assertTrue(it.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Version: 1.0\n"))
        }

        shadowOf(activity).clickMenuItem(R.id.action_about)
        assertTrue(Host.texts(shownDialog()!!.window!!.decorView).contains("Jalvebex 1.0"))
        shownDialog()!!.dismiss()

        shadowOf(activity).clickMenuItem(R.id.playerMode)
        assertEquals(CarModeActivity::class.java.name, started().component!!.className)

        val station = GlobalContext.get().get<StationRepository>().getStation("alpha").subscribeOn(Schedulers.io()).blockingGet()!!
        assertTrue(Host.startsPlaying(player, "alpha") { player.play(station) })
        // With a station playing, this item stops playback and also finishes the activity.
        shadowOf(activity).clickMenuItem(R.id.action_music)
        assertTrue(Host.waitFor { !player.playbackState.isActive() })
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aDismissedNoticeStaysAwayAndNoneOrABadAnswerShowsNoBanner() {
        // Passes requests on to the station server, or answers /notification as answer says.
        val stub = StubServer.start()
        val answer = AtomicReference("pass")
        val notices = AtomicInteger()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val (status, bytes) = when {
                // Any path other than /notification, or any request while the answer is "pass", is
                // forwarded with its query to the station server, so syncing still works and the
                // real notice is served.
                exchange.requestURI.path != "/notification" || answer.get() == "pass" -> 200 to URL(stub + exchange.requestURI).readBytes()
                answer.get() == "404" -> 404 to "not found".toByteArray()
                else -> 200 to "<html>not json</html>".toByteArray()
            }
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
            // The count rises only after the answer is written, so a higher count means the app
            // has already had its reply.
            if (exchange.requestURI.path == "/notification") notices.incrementAndGet()
        }
        server.start()
        // Overrides the address the runner set, so the screens opened below send their requests to
        // this server.
        System.setProperty("jalvebex.baseUrl", "http://127.0.0.1:${server.address.port}")
        try {
            val first = openMainScreen()
            assertTrue(Host.waitFor { first.banner() == listOf(notice) })
            // Once closed, the notice must stay hidden in every later round, even in "pass", where
            // the same notice is served again.
            first.findViewById<View>(R.id.notificationCloseButton).performClick()

            for (next in listOf("pass", "404", "garbage")) {
                answer.set(next)
                val asked = notices.get()
                val activity = openMainScreen()
                // Waiting for a fresh /notification request and then settling means an empty
                // banner reflects the answer, not an answer still in flight.
                assertTrue(Host.waitFor { notices.get() > asked })
                settle()
                assertTrue(next, activity.banner().isEmpty())
            }
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0)
        }
    }

    @Test
    fun theRatePromptComesAfter45DaysOfUseOnceAndItsStarsPickWhereTheButtonGoes() {
        installBrowserAndMail()
        val settings = PreferenceManager.getDefaultSharedPreferences(app)
        openMainScreen()
        // On first start there is no prompt, and the install time is stored within a minute of
        // now.
        assertNull(shownDialog())
        val installed = settings.getLong("FIRST_INSTALL_TIME", 0)
        assertTrue(Math.abs(System.currentTimeMillis() - installed) < 60_000)

        // As if the app had been installed 44 days and then 45 days ago.
        settings.edit().putLong("FIRST_INSTALL_TIME", installed - TimeUnit.DAYS.toMillis(44)).commit()
        openMainScreen()
        assertNull(shownDialog())
        // 44 days back shows nothing and 45 days back shows the prompt, so the limit lies between
        // them.
        settings.edit().putLong("FIRST_INSTALL_TIME", installed - TimeUnit.DAYS.toMillis(45)).commit()
        openMainScreen()
        val prompt = shownDialog()!!
        val rate = prompt.getButton(DialogInterface.BUTTON_POSITIVE)
        // Rate stays disabled until a star rating is picked; two stars already enable it.
        assertFalse(rate.isEnabled)
        val stars = views(prompt.window!!.decorView).filterIsInstance<RatingBar>().single()
        stars.rating = 2f
        assertTrue(rate.isEnabled)
        stars.rating = 5f
        // A five-star rating makes the button open the app's store page with ACTION_VIEW.
        rate.performClick()
        started().let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("https://play.google.com/store/apps/details?id=ru.jalvebex", it.dataString)
        }
        assertFalse(prompt.isShowing)

        // After it has been used once, the prompt stays away even though the install time is still
        // 45 days back.
        openMainScreen()
        assertNull(shownDialog())
    }

    @Test
    fun aLowRatingMailsTheSupportWithTheStars() {
        installBrowserAndMail()
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putLong("FIRST_INSTALL_TIME", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(60)).commit()
        openMainScreen()
        val prompt = shownDialog()!!
        views(prompt.window!!.decorView).filterIsInstance<RatingBar>().single().rating = 2f
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        started().let {
            assertEquals(Intent.ACTION_SENDTO, it.action)
            assertEquals("mailto:support@radio.example", it.dataString)
            // Two stars send a mail to support instead of the store page, and the body includes
            // the rating.
            assertTrue(it.getStringExtra(Intent.EXTRA_TEXT)!!.contains("2"))
        }
    }
}
