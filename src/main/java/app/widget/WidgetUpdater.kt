/*
 * Updates a WidgetController from observed values, with kind choosing the handler. Kind 0 takes a
 * PlayerState and PlaybackState pair. It sets the playing flag and the title, artist and album
 * text, starts or clears the cover load, then refreshes enabled widgets. Kind 1 stores a station
 * key as the factory's current media id. Any other kind stores a station list as pending items.
 * Kinds 1 and above then call notifyDataChanged, and every branch returns Unit.
 */
package app.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.graphics.Bitmap
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import app.playback.PlaybackState
import ru.jalvebex.R
import ru.jalvebex.widget.WidgetProvider
import player.state.PlayerState
import app.db2.Station
import app.executor.ThreadGuard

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
                // ThreadGuard.check runs before any owner field is written.
                ThreadGuard.check()
                owner.isPlaying = playbackState.isActive()
                val stationContext = state.meta
                val station = state.station
                val title = stationContext.title
                val artist = stationContext.artist
                // Example: title "Song" with an empty artist shows "Song" over the station name,
                // with an empty album; an empty title shows only the station name. A null station
                // name becomes "".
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
                val bitmap = state.artwork.bitmap()
                if (bitmap != null) {
                    // The cover is center-cropped, then its corners are rounded by this dimension
                    // in pixels. Disk caching is off in both places, so nothing is written to
                    // disk, and the load finishes later in WidgetBitmapTarget.
                    val cornerSize = context.resources.getDimensionPixelSize(R.dimen.widget_cover_corner_size)
                    val request = Glide.with(context).asBitmap()
                        .load(bitmap)
                        .apply(RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.NONE))
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                    val transformed = request.transform(
                        MultiTransformation(
                            CenterCrop(),
                            RoundedCorners(cornerSize)
                        )
                    )
                    transformed.into(coverTarget.value)
                } else {
                    // Clearing the target cancels any pending load, so an earlier cover cannot
                    // arrive after artwork is gone.
                    Glide.with(context).clear(coverTarget.value)
                    owner.cover = null
                }
                val appWidgetManager = ContextCompat.getSystemService(context, AppWidgetManager::class.java)
                if (appWidgetManager != null) {
                    val ids = appWidgetManager.getAppWidgetIds(ComponentName(context, WidgetProvider::class.java))
                    val array = ArrayList<Int>()
                    for (id in ids) {
                        // This uses the same enabled filter as WidgetBitmapTarget, where a missing
                        // key means enabled.
                        val enabled = owner.prefs.getBoolean(WidgetKeys.statusKey(id), true)
                        if (enabled) {
                            array.add(id)
                        }
                    }
                    if (array.isNotEmpty()) {
                        // This full update can run before the cover load finishes; the target
                        // later patches in only the cover.
                        owner.updateWidgets(appWidgetManager, array.toIntArray())
                    }
                }
                Unit
            }
            1 -> {
                val station = state as Station
                owner.viewsFactory.currentMediaId = station.key
                WidgetController.notifyDataChanged(owner)
                Unit
            }
            else -> {
                // The unchecked cast does not check the elements; a wrong element type fails only
                // when it is used.
                val list = state as List<Station>
                owner.viewsFactory.pendingItems = list
                WidgetController.notifyDataChanged(owner)
                Unit
            }
        }
    }
}
