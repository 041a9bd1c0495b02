package app.station.edit;

import android.view.View;

import androidx.leanback.app.n_2;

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
            n_2 childFragment = (n_2)fragment.q().B(2131362394);
            if (childFragment != null) {
               focusView = childFragment.b0;
            } else {
               focusView = null;
            }

            if (focusView != null) {
               focusView.requestFocus();
            }
            break;
         default:
            fragment.f0(false);
      }
   }
}
