package app.station.edit;

import androidx.fragment.app.Fragment;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

public abstract class BaseFragment extends Fragment {
   public final CompositeDisposable stopCallbacks;

   public BaseFragment() {
      this.stopCallbacks = new CompositeDisposable();
   }

   public BaseFragment(int layoutId) {
      super(layoutId);
      this.stopCallbacks = new CompositeDisposable();
   }

   // The subscriptions the subclasses make while the view is shown (Kotlin: disposables).
   public CompositeDisposable getDisposables() {
      return this.stopCallbacks;
   }

   // view destroyed: release everything registered while it was shown (cleared, not disposed, so a
   // view created again can register anew)
   @Override
   public void onDestroyView() {
      super.onDestroyView();
      this.stopCallbacks.clear();
   }
}
