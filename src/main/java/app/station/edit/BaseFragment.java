package app.station.edit;

import androidx.fragment.app.u_2;

import app.disposable.DisposableSet;

public abstract class BaseFragment extends u_2 {
   public final DisposableSet stopCallbacks;

   public BaseFragment() {
      this.stopCallbacks = new DisposableSet(0);
   }

   public BaseFragment(int layoutId) {
      V = layoutId;
      this.stopCallbacks = new DisposableSet(0);
   }

   // view destroyed: release everything registered while it was shown
   @Override
   public void K() {
      C_3 = true;
      this.stopCallbacks.dispose();
   }
}
