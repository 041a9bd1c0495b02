package app.station.edit

import android.text.Editable
import android.text.TextWatcher

/** Sends the search field's text to the station list's view model as the search term. */
class SearchTextWatcher(val fragment: SearchFragment, val kind: Int) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        fragment.viewModel.search(s?.toString()?.trim() ?: "")
    }
}
