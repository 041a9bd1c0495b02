/*
 * Supplies the rows for the widgets' station list. The controller writes pendingItems.
 * onDataSetChanged turns them into station and bitmap pairs, either loading each logo through
 * Glide and blocking until it arrives, or drawing a letter avatar, and then publishes the result
 * as items in one assignment. getCount, getItemId and getViewAt each read a single snapshot of
 * items, and currentMediaId marks the playing row.
 */
package app.widget

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.widget.RemoteViews
import android.widget.RemoteViewsService

import androidx.core.graphics.drawable.toBitmap

import app.db2.Station

import app.player2.LetterAvatarDrawable

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners

import diagnostics.log

import logging.Logger

import ru.jalvebex.R

class WidgetViewsFactory(
    private val context: Context,
    private val logger: Logger
) : RemoteViewsService.RemoteViewsFactory {
    private val imageSize: Int
    private val cornerRadius: Int

    /**
     * Volatile so that a list written by the controller is seen by the thread running
     * onDataSetChanged.
     */
    @Volatile
    var pendingItems: List<Station> = emptyList()

    @Volatile
    private var items: List<Pair<Station, Bitmap>> = emptyList()
    /**
     * Gives each station key a sequential number in the order keys are first seen. Numbers are
     * never removed, so an id stays the same across reloads, matching hasStableIds.
     */
    private val idMap = mutableMapOf<String, Int>()

    var currentMediaId: String? = null

    init {
        context.resources.run {
            imageSize = getDimensionPixelSize(R.dimen.widget_item_image_size)
            cornerRadius = getDimensionPixelSize(R.dimen.widget_item_image_corner_radius)
        }
    }

    override fun getCount(): Int {
        return items.size
    }

    /**
     * For example, the first key seen maps to 0 and returns 1000 (0x3E8), and the next new key
     * returns 1001. A position outside the snapshot returns -1.
     */
    override fun getItemId(position: Int): Long {
        val snapshot = items

        return if (position in snapshot.indices)
            idMap.getOrPut(snapshot[position].first.key) {
                idMap.size
            }.toLong() + 0x3E8 else -1L
    }

    override fun getLoadingView(): RemoteViews {
        return RemoteViews(context.packageName, R.layout.app_widget_item_loading)
    }

    override fun getViewAt(position: Int): RemoteViews {
        val snapshot = items

        val response = RemoteViews(context.packageName, R.layout.app_widget_item)

        // A position outside the snapshot yields the bare item layout with nothing bound.
        if (position in snapshot.indices) {
            val item = snapshot[position]

            val station = item.first

            response.setImageViewBitmap(R.id.image, item.second)
            // This fill-in is merged into the mutable template the controller sets on the list.
            response.setOnClickFillInIntent(R.id.image, Intent().putExtra("media_id", station.key))
            // INVISIBLE rather than GONE keeps the indicator's space, so rows stay the same size
            // whether or not they are playing.
            response.setViewVisibility(
                R.id.now_playing,
                if (currentMediaId == station.key) VISIBLE else INVISIBLE
            )
        }

        return response
    }

    override fun getViewTypeCount(): Int {
        return 1
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    override fun onCreate() {
        log(logger, "widget_views_factory", "onCreate()")
    }

    /**
     * Refresh the cached data.
     */
    override fun onDataSetChanged() {
        // All bitmaps are built before items is reassigned, so readers see either the old list or
        // the complete new one.
        this.items = this.pendingItems.mapNotNull {
            val serializable = it

            val image = if (!serializable.logo.isNullOrEmpty()) {
                try {
                    // LogoTransformation is applied before the rounded corners, and the result is
                    // a square of imageSize. get() blocks, and any failure falls back to the
                    // letter avatar.
                    Glide.with(context).asBitmap().load(serializable.logo)
                        .transform(
                            LogoTransformation(serializable.isReserved()),
                            RoundedCorners(cornerRadius)
                        ).submit(imageSize, imageSize).get()
                } catch (e: Throwable) {
                    LetterAvatarDrawable(
                        context, serializable.name.orEmpty(), serializable.key, cornerRadius
                    ).toBitmap(imageSize, imageSize)
                }!!
            } else {
                LetterAvatarDrawable(
                    context, serializable.name.orEmpty(), serializable.key, cornerRadius
                ).toBitmap(imageSize, imageSize)
            }

            return@mapNotNull Pair(serializable, image)
        }
    }

    override fun onDestroy() {
        log(logger, "widget_views_factory", "onDestroy()")
    }
}
