/*
 * Provides MainActivity with a FragmentListener for the discovery area, and all of its callbacks
 * are empty. The delegate stores the activity and its support FragmentManager. Both
 * onFragmentIntent overloads read the intent's action and then return false, so nothing is handled
 * here.
 */
package io.almezo.qianmowholesaleandroid.delegates;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import io.almezo.common.BaseFragment;
import io.almezo.common.FragmentListener;
import io.almezo.qianmowholesaleandroid.MainActivity;

/**
 * 发现
 */
public class DiscoveryDelegate implements FragmentListener {

    private MainActivity mActivity;
    private FragmentManager mManager;

    public DiscoveryDelegate(MainActivity activity){
        this.mActivity = activity;
        // Obtained from the activity a single time, at construction.
        mManager = activity.getSupportFragmentManager();
    }

    @Override
    public void onFragmentAttached(String tag) {

    }

    @Override
    public void onFragmentResumed(String tag, Bundle args) {

    }

    @Override
    public void onFragmentResumed(BaseFragment f, Bundle args) {

    }

    @Override
    public void onFragmentInteraction(String tag, Intent args) {

    }

    @Override
    public void onFragmentInteraction(String tag, Fragment other, Intent args) {

    }

    /**
     * Returns false for every intent. A non-null intent is required because getAction is called on
     * it.
     */
    @Override
    public boolean onFragmentIntent(Fragment fragment, Intent intent) {

        intent.getAction();

        return false;
    }

    /**
     * The requestCode is ignored. Like the other overload, this one reads the action and always
     * returns false.
     */
    @Override
    public boolean onFragmentIntent(Fragment fragment, Intent intent, int requestCode) {
        intent.getAction();
        return false;
    }
}
