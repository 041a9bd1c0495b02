/*
 * Runs a deferred action on one view. Code 0 clears focus from whichever descendant holds it; any
 * other code asks the input method manager to show the soft keyboard for the view with
 * SHOW_IMPLICIT.
 */
package app.station.edit;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;

public final class ViewRunnable implements Runnable {
   public final int action;
   public final View view;

   public ViewRunnable(View view, int action) {
      this.action = action;
      this.view = view;
   }

   @Override
   public final void run() {
      int action = this.action;
      View view = this.view;
      switch (action) {
         case 0:
            View focused = view.findFocus();
            if (focused != null) {
               focused.clearFocus();
            }
            break;
         default:
            InputMethodManager inputManager = (InputMethodManager)ContextCompat.getSystemService(view.getContext(), InputMethodManager.class);
            inputManager.showSoftInput(view, 1);
      }
   }
}
