/*
 * Treats every IME action in the search field as "done": it hides the keyboard and returns true,
 * which marks the action as consumed.
 */
package app.station.edit

import android.view.KeyEvent
import android.widget.TextView

class SearchEditorActionHandler(
    private val owner: SearchFragment,
) : TextView.OnEditorActionListener {

    override fun onEditorAction(
        view: TextView?,
        i: Int,
        event: KeyEvent?,
    ): Boolean {
        owner.hideKeyboard()
        return true
    }
}
