/*
 * Gives fragments typed access to their host activity and a back-press hook for subclasses to
 * override; each accessor returns null when the host is another type or absent.
 */
package ru.jalvebex.ui.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import ru.jalvebex.MainActivity;
import ru.jalvebex.PlayActivity;

public abstract class BaseFragment extends Fragment {

    protected MainActivity getMainActivity() {
        FragmentActivity activity = getActivity();
        return activity instanceof MainActivity ? (MainActivity) activity : null;
    }

    protected PlayActivity getPlayActivity() {
        FragmentActivity activity = getActivity();
        return activity instanceof PlayActivity ? (PlayActivity) activity : null;
    }

    /**
     * Returning false means nothing was handled here; subclasses override it.
     */
    public boolean onBackPressed() {
        return false;
    }

}
