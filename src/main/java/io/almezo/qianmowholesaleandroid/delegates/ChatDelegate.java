/*
 * Implements FragmentListener for MainActivity with every callback left empty. It keeps the
 * activity and its support FragmentManager, and both onFragmentIntent overloads return false, so
 * this listener never consumes an intent.
 */
package io.almezo.qianmowholesaleandroid.delegates;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import io.almezo.common.BaseFragment;
import io.almezo.common.FragmentListener;
import io.almezo.qianmowholesaleandroid.MainActivity;

public class ChatDelegate implements FragmentListener {

    private MainActivity mActivity;
    private FragmentManager mManager;

    public ChatDelegate(MainActivity activity) {
        this.mActivity = activity;
        // The manager is taken from the activity once, at construction.
        mManager = activity.getSupportFragmentManager();
    }

    @Override
    public void onFragmentAttached(String tag) {

    }

    @Override
    public void onFragmentResumed(String tag, Bundle args) {

    }

    @Override
    public void onFragmentResumed(BaseFragment fragment, Bundle args) {

    }

    @Override
    public void onFragmentInteraction(String tag, Intent args) {

    }

    @Override
    public void onFragmentInteraction(String tag, Fragment other, Intent args) {

    }

    /**
     * Returns false for every intent. The intent must be non-null because getAction is called on
     * it.
     */
    @Override
    public boolean onFragmentIntent(Fragment fragment, Intent intent) {
        intent.getAction();
        return false;
    }

    @Override
    public boolean onFragmentIntent(Fragment fragment, Intent intent, int requestCode) {
        return false;
    }
}
