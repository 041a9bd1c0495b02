/*
 * Provides the widget's collection views: on each call it resolves a WidgetViewsFactory from the
 * Koin scope of this service and returns it.
 */
package ru.jalvebex.widget

import android.content.Intent
import android.widget.RemoteViewsService
import injection.KoinLookup
import app.widget.WidgetViewsFactory

class WidgetService : RemoteViewsService() {

    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        return KoinLookup.scope(this).get(null, null, WidgetViewsFactory::class) as RemoteViewsFactory
    }
}
