package app.settings

import android.widget.Toast
import androidx.fragment.app.Fragment

/** Shows [text] in a short toast; nothing while the fragment is detached. */
fun Fragment.showToast(text: CharSequence) {
    val context = context ?: return
    Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
}
