package io.almezo.qianmowholesaleandroid.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import io.almezo.common.TransitionHelper;
import io.almezo.qianmowholesaleandroid.R;

/**
 * Shows a fragment in the main container as TransitionHelper does, with a back-stack entry so Back
 * returns to the previous screen.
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
        TransitionHelper.with(mManager).push(fragment).into(R.id.container);
    }
}
