/*
 * A square Glide target for widget covers. When a bitmap arrives, it stores the bitmap as
 * owner.cover and partially updates every WidgetProvider widget whose status preference is on.
 * WidgetUpdater starts these loads.
 */
package app.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.RemoteViews
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import ru.jalvebex.R
import ru.jalvebex.widget.WidgetProvider

class WidgetBitmapTarget(size: Int, private val owner: WidgetController) : CustomTarget<Bitmap>(size, size) {

    override fun onLoadCleared(placeholder: Drawable?) {}

    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        val bitmap = resource as Bitmap
        owner.cover = bitmap

        val context = owner.context

        val appWidgetManager = AppWidgetManager.getInstance(context)
        if (appWidgetManager != null) {
            val componentName = ComponentName(context, WidgetProvider::class.java)
            val ids = appWidgetManager.getAppWidgetIds(componentName)

            val array = ArrayList<Int>()
            for (id in ids) {
                // A missing preference defaults to true, so widgets that were never configured
                // count as enabled.
                val enabled = owner.prefs.getBoolean(WidgetKeys.statusKey(id), true)
                if (enabled) {
                    array.add(id)
                }
            }
            if (array.isNotEmpty()) {
                val widgetViews = RemoteViews(context.packageName, R.layout.app_widget)
                widgetViews.setImageViewBitmap(R.id.cover, bitmap)

                // A partial update merges only the cover image into each widget's existing views
                // and leaves the rest as it was.
                appWidgetManager.partiallyUpdateAppWidget(array.toIntArray(), widgetViews)
            }
        }
    }
}
