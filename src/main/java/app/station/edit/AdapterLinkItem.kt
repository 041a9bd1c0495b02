package app.station.edit

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ObjectAdapter
import androidx.leanback.widget.Row

/**
 * Row that holds an adapter. MainBrowseFragment renders it with LinkRowPresenter.
 */
class AdapterLinkItem(
    adapter: ArrayObjectAdapter,
) : Row() {
    val adapter: ObjectAdapter = adapter
}
