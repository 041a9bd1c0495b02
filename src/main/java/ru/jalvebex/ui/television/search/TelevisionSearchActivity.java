/*
 * A television search screen that inflates its layout through the constructor and places a
 * TelevisionSearchFragment into the container on a first launch.
 */
package ru.jalvebex.ui.television.search;

import android.os.Bundle;

import ru.jalvebex.R;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import unnamed.TelevisionSearchFragment;

public final class TelevisionSearchActivity extends FragmentActivity {
    public TelevisionSearchActivity() {
        super(R.layout.activity_television_search);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped when state is restored, because the FragmentManager has already put the earlier
        // fragment back.
        if (savedInstanceState == null) {
            final FragmentManager fragmentManager = getSupportFragmentManager();
            final FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.fragmentContainerView, new TelevisionSearchFragment());
            transaction.commit();
        }
    }
}
