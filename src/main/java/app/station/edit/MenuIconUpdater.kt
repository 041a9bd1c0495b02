/*
 * An Rx onNext callback that switches a menu item's icon between its enabled and disabled drawable
 * when a boolean setting changes. Kind 0 uses the favorites icons, and any other kind uses the
 * grid icons.
 */
package app.station.edit

import android.view.MenuItem
import ru.jalvebex.R

class MenuIconUpdater(
    fragment: MainFragment,
    private val menuItem: MenuItem,
    private val kind: Int,
) : (Boolean) -> Unit {

    override fun invoke(enabled: Boolean) {
        when (kind) {
            0 -> {
                val iconRes = if (enabled) R.drawable.overflow_show_favorites_enabled else R.drawable.overflow_show_favorites_disabled
                menuItem.setIcon(iconRes)
            }

            else -> {
                val iconRes = if (enabled) R.drawable.overflow_show_grid_enabled else R.drawable.overflow_show_grid_disabled
                menuItem.setIcon(iconRes)
            }
        }
    }
}
