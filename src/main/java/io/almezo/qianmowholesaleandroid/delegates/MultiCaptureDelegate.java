package io.almezo.qianmowholesaleandroid.delegates;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import io.almezo.common.BaseFragment;
import io.almezo.common.FragmentListener;
import io.almezo.qianmowholesaleandroid.MainActivity;

/**
 * Fragment callbacks for the multi-code scanner. Its finished scans go out as io.almezo.qr.multi.edit, which CaptureDelegate
 * handles, so nothing is left here: every callback does nothing, and no intent is consumed.
 */
public class MultiCaptureDelegate implements FragmentListener {
    private MainActivity mActivity;
    private FragmentManager mManager;

    public MultiCaptureDelegate(MainActivity activity) {
        mActivity = activity;
        mManager = activity.getSupportFragmentManager();
    }

    @Override
    public void onFragmentAttached(String tag) {

    }

    @Override
    public void onFragmentResumed(String activeTag, Bundle bundle) {

    }

    @Override
    public void onFragmentResumed(BaseFragment fragment, Bundle bundle) {

    }

    @Override
    public void onFragmentInteraction(String tag, Intent intent) {

    }

    @Override
    public void onFragmentInteraction(String tag, Fragment fragment, Intent intent) {

    }

    /**
     * Always returns false, so no intent is ever consumed here.
     */
    @Override
    public boolean onFragmentIntent(Fragment fragment, Intent intent) {
        intent.getAction();

        return false;
    }

    /**
     * Declines every intent whatever the request code.
     */
    @Override
    public boolean onFragmentIntent(Fragment fragment, Intent intent, int requestCode) {
        intent.getAction();

        return false;
    }
}
