package ru.jalvebex.widget

import android.content.Intent
import android.widget.RemoteViewsService
import injection.DrawableLoader
import app.widget.WidgetViewsFactory

class WidgetService : RemoteViewsService() {

    /**
     * Each bind gets the factory from this service's scope.
     */
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        return DrawableLoader.scope(this).get(null, null, WidgetViewsFactory::class) as RemoteViewsFactory
    }
}
