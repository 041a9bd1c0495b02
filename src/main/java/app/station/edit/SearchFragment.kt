/*
 * Shows the search field on the main screen. Typed text goes to SearchTextWatcher, and the soft
 * keyboard is hidden when the fragment pauses or an editor action fires. It uses the
 * activity-scoped QueueStore. hideKeyboard reads the lateinit searchView, so it is only safe after
 * onViewCreated has run.
 */
package app.station.edit

import androidx.core.view.ViewCompat
import app.info.QueueStore
import app.player2.TypefaceCache
import org.koin.androidx.viewmodel.ext.android.activityViewModel
import ru.jalvebex.R
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsets
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.core.content.ContextCompat

class SearchFragment : BaseFragment(R.layout.fragment_search) {
    private lateinit var searchView: EditText
    private val viewModelLazy: Lazy<Any> = activityViewModel<QueueStore>()

    val viewModel: QueueStore
        get() = viewModelLazy.value as QueueStore

    override fun onPause() {
        super.onPause()
        hideKeyboard()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // At start, focus goes to the surrounding container rather than to the EditText.
        view.findViewById<View>(R.id.mainTopContent).requestFocus()

        searchView = view.findViewById<EditText>(R.id.searchView).also { editText ->
            editText.addTextChangedListener(SearchTextWatcher(this, 2))
        }

        searchView.typeface = TypefaceCache.getRobotoRegular(view.context)
        searchView.setHint(R.string.mfn_menu_search_hint)

        searchView.setOnEditorActionListener(SearchEditorActionHandler(this))
    }

    fun hideKeyboard() {
        val view = searchView
        // A detached view has no window to hide an IME from, so in that case only the focus is
        // cleared.
        if (ViewCompat.isAttachedToWindow(view)) {
            // On API 30 and up, the view's insets controller hides the IME only when the root
            // insets report it visible; a null insets or controller skips the step. Older releases
            // use InputMethodManager with the view's window token.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val imeVisible = view.rootWindowInsets?.isVisible(WindowInsets.Type.ime()) == true
                if (imeVisible) {
                    view.windowInsetsController?.hide(WindowInsets.Type.ime())
                }
            } else {
                val inputMethodManager = ContextCompat.getSystemService(view.context, InputMethodManager::class.java)
                inputMethodManager?.hideSoftInputFromWindow(view.windowToken, 0)
            }
        }
        // Focus is cleared even when the view is detached, so the field no longer holds the cursor
        // afterwards.
        searchView.clearFocus()
    }

}
