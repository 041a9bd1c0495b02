package ru.jalvebex.ui.television.search;

import android.os.Bundle;

import ru.jalvebex.R;

import unnamed.BackStackRecord;
import unnamed.BaseActivity;
import unnamed.FragmentManager;
import unnamed.TelevisionSearchFragment;

public final class TelevisionSearchActivity extends BaseActivity {
    public TelevisionSearchActivity() {
        // The layout must contain fragmentContainerView, since the fragment is added into that id.
        super(R.layout.activity_television_search);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation; after recreation the restored fragment is already in place.
        if (savedInstanceState == null) {
            final FragmentManager fragmentManager = getSupportFragmentManager();
            final BackStackRecord transaction = new BackStackRecord(fragmentManager);
            // 1 is the "add" operation
            transaction.doAddOp(R.id.fragmentContainerView, new TelevisionSearchFragment(), null, 1);
            transaction.commit();
        }
    }
}
