package app.widget

/**
 * Keys of the per-widget options in the "widget" preferences: whether the status group (station,
 * track, cover and controls) and the station list are shown. WidgetConfigurationActivity writes
 * them, WidgetProvider removes them when a widget is deleted, the controller reads them.
 */
object WidgetKeys {
    fun statusKey(widgetId: Int): String = "widget_${widgetId}_status"

    fun listKey(widgetId: Int): String = "widget_${widgetId}_list"
}
