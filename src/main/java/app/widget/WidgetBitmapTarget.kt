package app.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.RemoteViews
import ru.jalvebex.R
import ru.jalvebex.widget.WidgetProvider

/**
 * Receives the loaded cover, stores it on the owner and pushes it only to enabled widgets.
 */
class WidgetBitmapTarget(size: Int, private val owner: WidgetController) : e1.b_2<Any>(size, size) {

    override fun i(placeholder: Drawable?) {}

    override fun b(resource: Any, transition: f1.c<in Any>?) {
        val bitmap = resource as Bitmap
        owner.cover = bitmap

        val context = owner.context

        val appWidgetManager = AppWidgetManager.getInstance(context)
        if (appWidgetManager != null) {
            val componentName = ComponentName(context, WidgetProvider::class.java)
            val ids = appWidgetManager.getAppWidgetIds(componentName)

            val array = ArrayList<Int>()
            for (id in ids) {
                // A widget with no stored preference counts as enabled.
                val enabled = owner.prefs.value.getBoolean(com.bumptech.glide.d_2.l(id), true)
                if (enabled) {
                    array.add(id)
                }
            }
            if (array.isNotEmpty()) {
                val widgetViews = RemoteViews(context.packageName, R.layout.appwidget)
                widgetViews.setImageViewBitmap(R.id.widgetCover, bitmap)

                // Partial update replaces only the cover image and leaves the other views as they
                // are.
                appWidgetManager.partiallyUpdateAppWidget(array.toIntArray(), widgetViews)
            }
        }
    }
}
