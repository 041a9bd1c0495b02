/*
 * Finishes dialog setup once the dialog is shown: it applies the shared dialog styling unless the
 * DIALOG_MODE setting is on, and it makes links in a formatted message clickable.
 */
package jalvebex.ui

import android.content.DialogInterface
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import home.ViewUtils
import app.player2.ModeType
import app.player2.StationUtils
import kotlin.jvm.internal.Ref
import ru.jalvebex.JalvebexActivity

class DialogLinkListener(
    val activity: JalvebexActivity,
    val dialog: AlertDialog,
    val messageRef: Ref.ObjectRef<CharSequence>
): DialogInterface.OnShowListener
{
    override fun onShow(shown: DialogInterface)
    {
        val storage = activity.settings()

        if (!StationUtils.getBooleanSetting(storage, ModeType.DIALOG_MODE))
        {
            ViewUtils.styleDialog(dialog)
        }
        // Looked up after show; a missing view or one that is not a TextView just skips the link
        // setup.
        val tv = dialog.findViewById<View>(android.R.id.message)
        // Makes links in a formatted message clickable
        if (tv is TextView && messageRef.element is Spanned)
        {
            // Only a Spanned message can carry link spans, so plain strings are left as they are.
            tv.setMovementMethod(LinkMovementMethod.getInstance())
        }
    }
}
