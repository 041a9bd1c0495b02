package app.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.graphics.Bitmap
import com.bumptech.glide.k_2
import app.playback.ControlBase
import app.playback.PlaybackState
import ru.jalvebex.R
import ru.jalvebex.widget.WidgetProvider
import player.state.PlayerState
import app.db2.Station
import thread.ThreadGuard

/**
 * Kind 0 takes a (PlayerState, PlaybackState) pair, kind 1 a Station, and any other kind a station
 * list.
 */
internal class WidgetUpdater(
    private val kind: Int,
    private val owner: WidgetController,
) : (Any?) -> Any {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(state: Any?): Any {
        return when (kind) {
            0 -> {
                val pair = state as Pair<*, *>
                val state = pair.first as PlayerState
                val playbackState = pair.second as PlaybackState
                val owner = owner
                val coverTarget = owner.coverTarget
                val context = owner.context
                ThreadGuard.check()
                owner.isPlaying = ControlBase.isActiveState(playbackState)
                val stationContext = state.meta
                val station = state.station
                val title = stationContext.title
                val artist = stationContext.artist
                // Text fallback: with title and artist, the station goes in the album line. With
                // title only, the station name becomes the artist. With no title, the station name
                // becomes the title. A null station name becomes "".
                if (title.isNotEmpty() && artist.isNotEmpty()) {
                    owner.title = title
                    owner.artist = artist
                    owner.album = station.name ?: ""
                } else if (title.isNotEmpty()) {
                    owner.title = title
                    owner.artist = station.name ?: ""
                    owner.album = ""
                } else {
                    owner.title = station.name ?: ""
                    owner.artist = ""
                    owner.album = ""
                }
                // The cover loads asynchronously into coverTarget, whose callback later patches
                // only the cover. The full update below runs without waiting for it.
                val bitmap = state.artwork.bitmap()
                if (bitmap != null) {
                    val cornerSize = context.resources.getDimensionPixelSize(R.dimen.widget_cover_corner_size)
                    val request = com.bumptech.glide.b_2.e(context).l()
                        .x(bitmap)
                        .a(d1.f()
                            .d(O0.m_2.c) as d1.f)
                        .d(O0.m_2.c) as k_2<Bitmap>
                    val transformed = request.m(
                        M0.f(
                            V0.i_2(),
                            V0.z_2(cornerSize)
                        ), true
                    ) as k_2<Bitmap>
                    transformed.w(coverTarget.value as e1.f<Bitmap>, null, transformed, h1.g_2.a)
                } else {
                    // With no artwork, any pending load into the target is cleared and the cover
                    // dropped.
                    com.bumptech.glide.b_2.e(context).m(coverTarget.value as e1.f<*>)
                    owner.cover = null
                }
                val appWidgetManager = C.j_2.f(context, AppWidgetManager::class.java)
                if (appWidgetManager != null) {
                    val ids = appWidgetManager.getAppWidgetIds(ComponentName(context, WidgetProvider::class.java))
                    val array = ArrayList<Int>()
                    for (id in ids) {
                        // Same enabled filter as WidgetBitmapTarget; the default is true.
                        val enabled = owner.prefs.value.getBoolean(com.bumptech.glide.d_2.l(id), true)
                        if (enabled) {
                            array.add(id)
                        }
                    }
                    if (array.isNotEmpty()) {
                        owner.updateWidgets(appWidgetManager, array.toIntArray())
                    }
                }
                Unit
            }
            1 -> {
                val station = state as Station
                owner.viewsFactory.stationKey = station.key
                // A new station key or station list both trigger a refresh of the list data.
                WidgetController.notifyDataChanged(owner)
                Unit
            }
            else -> {
                val list = state as List<*>
                owner.viewsFactory.stations = list
                WidgetController.notifyDataChanged(owner)
                Unit
            }
        }
    }
}
