package io.almezo.qianmowholesaleandroid.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import io.almezo.qianmowholesaleandroid.R;

/**
 * Shows a fragment in the main container, with a back-stack entry so Back returns to the
 * previous screen.
 */
public class FragmentTransactionHelper {

    private FragmentManager mManager;

    private FragmentTransactionHelper(FragmentManager manager) {
        mManager = manager;
    }

    public static FragmentTransactionHelper from(FragmentManager manager) {
        return new FragmentTransactionHelper(manager);
    }

    public void push(Fragment fragment) {
        String tag = fragment.getClass().getSimpleName();
        mManager.beginTransaction()
                .replace(R.id.container, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }
}
