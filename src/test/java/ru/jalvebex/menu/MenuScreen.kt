package ru.jalvebex.menu

import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import app.station.edit.MenuOption
import app.station.edit.StationMenuFragment
import app.station2.StationAdapter
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import ru.jalvebex.Host
import ru.jalvebex.JalvebexActivity
import ru.jalvebex.R

/** The main screen as a user works it: its station rows, a row's menu, and the dialogs it opens. */
class MenuScreen {
    val activity: JalvebexActivity = Robolectric.buildActivity(JalvebexActivity::class.java).setup().get()

    init {
        Host.runScheduledSyncs(RuntimeEnvironment.getApplication())
    }

    val list: RecyclerView get() = activity.findViewById(R.id.recyclerView)

    fun shown(): List<String> = Host.texts(list)

    /** The row that shows the station named [name] or keyed [key]. */
    fun row(name: String? = null, key: String? = null): View? = (0 until list.childCount).map { list.getChildAt(it) }
        .firstOrNull { row ->
            val station = (list.adapter as StationAdapter).stations.getOrNull(list.getChildAdapterPosition(row))
            station != null && (name == null || station.name == name) && (key == null || station.key == key) &&
                row.findViewById<TextView>(R.id.station_name).text.toString() == station.name
        }

    /** Taps the row of the station named [name] or keyed [key]: it plays. */
    fun play(name: String? = null, key: String? = null) {
        assertTrue(shown().toString(), Host.waitFor { row(name, key) != null })
        row(name, key)!!.findViewById<View>(R.id.container).performClick()
    }

    /** Taps the menu button of the row of the station named [name] or keyed [key] and waits for the sheet. */
    fun openMenu(name: String? = null, key: String? = null): StationMenuFragment {
        assertTrue(shown().toString(), Host.waitFor { row(name, key) != null })
        row(name, key)!!.findViewById<View>(R.id.menu).performClick()
        return showing()
    }

    /** The dialog fragment of type [T] that is showing now, once it shows. */
    inline fun <reified T : DialogFragment> showing(): T {
        var found: T? = null
        assertTrue(Host.waitFor {
            found = all(activity.supportFragmentManager).filterIsInstance<T>().firstOrNull { it.dialog?.isShowing == true }
            found != null
        })
        return found!!
    }

    fun all(manager: FragmentManager): List<Fragment> =
        manager.fragments.flatMap { listOf(it) + all(it.childFragmentManager) }

    fun options(menu: StationMenuFragment): List<MenuOption> {
        val options = menu.dialog!!.findViewById<ListView>(android.R.id.list)
        return (0 until options.adapter.count).map { options.adapter.getItem(it) as MenuOption }
    }

    /** Taps [option] in the sheet; the sheet closes. */
    fun choose(menu: StationMenuFragment, option: MenuOption) {
        val options = menu.dialog!!.findViewById<ListView>(android.R.id.list)
        val position = options(menu).indexOf(option)
        assertTrue("$option in ${options(menu)}", position >= 0)
        options.performItemClick(options.getChildAt(position) ?: options, position, options.adapter.getItemId(position))
        assertTrue(Host.waitFor { !menu.isAdded })
    }
}
