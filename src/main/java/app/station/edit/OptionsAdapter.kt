/*
 * A ListView adapter that draws each MenuOption as an icon with a label in the player_mode_item
 * layout, using option ordinals as item ids.
 */
package app.station.edit

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import app.player2.TypefaceCache
import ru.jalvebex.R
import java.util.ArrayList

class OptionsAdapter(
    private val items: ArrayList<MenuOption>,
    private val customFont: Boolean,
) : BaseAdapter() {

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): Any = items[position]

    /**
     * Ids are enum ordinals, which is why hasStableIds can return true. Reordering MenuOption
     * changes the ids.
     */
    override fun getItemId(position: Int): Long = items[position].ordinal.toLong()

    override fun hasStableIds(): Boolean = true

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        // A recycled row is reused as it is; only a null convertView inflates a new row, which is
        // not attached to parent because the list attaches it.
        val optionView = view ?: LayoutInflater.from(parent.context).inflate(R.layout.player_mode_item, parent, false)
        val iconView = optionView.findViewById<ImageView>(android.R.id.icon)
        val labelView = optionView.findViewById<TextView>(android.R.id.text1)

        // When customFont is false the label gets Roboto; when it is true the layout's own
        // typeface stays.
        if (!customFont) {
            labelView.typeface = TypefaceCache.getRobotoRegular(labelView.context)
        }

        val item = items[position]
        // Label and icon are set again on every call, so a recycled row never shows the option it
        // held before.
        labelView.text = item.label
        iconView.setImageResource(item.icon)

        return optionView
    }
}
