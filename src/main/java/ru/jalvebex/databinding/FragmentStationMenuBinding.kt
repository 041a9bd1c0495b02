package ru.jalvebex.databinding

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import ru.jalvebex.R

/** The views of layout fragment_station_menu that StationMenuFragment binds (a view binding). */
class FragmentStationMenuBinding private constructor(
    val root: View,
    val dialogIcon: ImageView,
    val dialogTitle: TextView,
) {
    companion object {
        @JvmStatic
        fun bind(view: View): FragmentStationMenuBinding =
            FragmentStationMenuBinding(view, view.findViewById(R.id.dialogIcon), view.findViewById(R.id.dialogTitle))
    }
}
