/*
 * A ListRow subclass, so the favourites row has its own class to pick a presenter by.
 */
package app.station.edit

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ListRow

class AdapterLinkItem(
    adapter: ArrayObjectAdapter,
) : ListRow(adapter)
