/*
 * A television settings screen that builds its fragment container in code rather than from a
 * layout file and puts a TelevisionSettingsFragment into it on a first launch.
 */
package ru.jalvebex.ui.television.settings;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentContainerView;

import ru.jalvebex.R;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import unnamed.TelevisionSettingsFragment;

public final class TelevisionSettingsActivity extends FragmentActivity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final FragmentContainerView container = new FragmentContainerView(this);
        // A fixed id is needed so that, on recreation, the FragmentManager can find this container
        // and restore its fragment into it.
        container.setId(R.id.fragmentContainerView);
        // MATCH_PARENT in both directions, so the container fills the whole window.
        final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        setContentView(container, params);
        // Skipped when state is restored, so the restored fragment is not added a second time.
        if (savedInstanceState == null) {
            final FragmentManager fragmentManager = getSupportFragmentManager();
            final FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(container.getId(), new TelevisionSettingsFragment());
            transaction.commit();
        }
    }
}
