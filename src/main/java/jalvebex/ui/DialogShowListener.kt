/*
 * On show, kind 0 disables the positive button, so the dialog appears with it unusable; any other
 * kind applies the shared dialog styling.
 */
package jalvebex.ui

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import home.ViewUtils

class DialogShowListener(val dialog: AlertDialog, val kind: Int): DialogInterface.OnShowListener
{
    override fun onShow(shown: DialogInterface)
    {
        when (kind)
        {
            0 -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = false
            else -> ViewUtils.styleDialog(dialog)
        }
    }
}
