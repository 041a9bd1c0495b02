package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import ru.jalvebex.R

/**
 * The views of layout widget_configuration, as view binding generates them: the content layout,
 * the toolbar and the two option switches.
 */
class WidgetConfigurationBinding private constructor(
    val root: View,
    val layout: LinearLayout,
    val toolbar: Toolbar,
    val switchA: SwitchCompat,
    val switchB: SwitchCompat
) {
    companion object {
        fun inflate(inflater: LayoutInflater): WidgetConfigurationBinding {
            val root = inflater.inflate(R.layout.widget_configuration, null, false)
            return WidgetConfigurationBinding(
                root,
                root.findViewById<LinearLayout>(R.id.layout)!!,
                root.findViewById<Toolbar>(R.id.toolbar)!!,
                root.findViewById<SwitchCompat>(R.id.switchA)!!,
                root.findViewById<SwitchCompat>(R.id.switchB)!!
            )
        }
    }
}
