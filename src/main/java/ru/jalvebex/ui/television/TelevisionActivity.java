/*
 * The main television screen: its layout comes from the constructor, and onCreate stores the
 * screen density in the static DensityHolder.density. The browse fragment is added only on a first
 * launch. onStart starts SyncService each time the activity becomes visible.
 */
package ru.jalvebex.ui.television;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;

import ru.jalvebex.R;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentActivity;
import app.secureprefs.DensityHolder;
import androidx.fragment.app.FragmentManager;
import ru.jalvebex.core.sync.SyncService;
import app.station.edit.MainBrowseFragment;

public final class TelevisionActivity extends FragmentActivity {
    public TelevisionActivity() {
        // The layout id given here is inflated by FragmentActivity during onCreate, which supplies
        // R.id.fragmentContainerView.
        super(R.layout.activity_television);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Resources resources = getResources();
        resources.getClass();
        final DisplayMetrics metrics = resources.getDisplayMetrics();
        metrics.getClass();
        // Stored in a static field, so it is in place before the browse fragment is added below.
        DensityHolder.density = metrics.density;

        // On recreation the FragmentManager restores the earlier fragment, so adding another would
        // stack a duplicate.
        if (savedInstanceState == null) {
            final FragmentManager fragmentManager = getSupportFragmentManager();
            final FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.fragmentContainerView, new MainBrowseFragment());
            transaction.commit();
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Queues a forced station sync each time the activity becomes visible.
        SyncService.start(this, true);
    }
}
