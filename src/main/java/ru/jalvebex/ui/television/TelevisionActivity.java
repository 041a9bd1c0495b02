package ru.jalvebex.ui.television;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;

import ru.jalvebex.R;

import unnamed.BackStackRecord;
import unnamed.BaseActivity;
import unnamed.DisplayUtils;
import unnamed.FragmentManager;
import unnamed.SyncHelper;
import unnamed.TelevisionFragment;

public final class TelevisionActivity extends BaseActivity {
    public TelevisionActivity() {
        super(R.layout.activity_television);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Resources resources = getResources();
        resources.getClass();
        final DisplayMetrics metrics = resources.getDisplayMetrics();
        metrics.getClass();
        // Stored in a shared static field and overwritten on every create, including after a
        // configuration change.
        DisplayUtils.density = metrics.density;

        // On recreation the fragment manager restores the existing fragment, so adding it again
        // would stack a duplicate.
        if (savedInstanceState == null) {
            final FragmentManager fragmentManager = getSupportFragmentManager();
            final BackStackRecord transaction = new BackStackRecord(fragmentManager);
            // 1 is the "add" operation
            transaction.doAddOp(R.id.fragmentContainerView, new TelevisionFragment(), null, 1);
            transaction.commit();
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Marks sync active each time the activity becomes visible.
        SyncHelper.setActive(this, true);
    }
}
