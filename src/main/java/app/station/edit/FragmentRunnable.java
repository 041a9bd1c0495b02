/*
 * Runs one of two deferred actions on a browse fragment, chosen by the code given at construction.
 * Code 0 moves focus into the grid of the rows fragment found in the playback controls dock; any
 * other code hides the controls overlay, passing false.
 */
package app.station.edit;

import android.view.View;

import androidx.leanback.app.RowsSupportFragment;

import ru.jalvebex.R;

public final class FragmentRunnable implements Runnable {
   public final int action;
   public final MainBrowseFragment fragment;

   public FragmentRunnable(MainBrowseFragment fragment, int action) {
      this.action = action;
      this.fragment = fragment;
   }

   @Override
   public final void run() {
      View focusView;
      int action = this.action;
      MainBrowseFragment fragment = this.fragment;
      switch (action) {
         case 0:
            // If the dock holds no such fragment, or it has no grid, nothing gets focus.
            RowsSupportFragment childFragment = (RowsSupportFragment)fragment.getChildFragmentManager().findFragmentById(R.id.playback_controls_dock);
            if (childFragment != null) {
               focusView = childFragment.getVerticalGridView();
            } else {
               focusView = null;
            }

            if (focusView != null) {
               focusView.requestFocus();
            }
            break;
         default:
            fragment.hideControlsOverlay(false);
      }
   }
}
