package io.almezo.common;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import io.almezo.qianmowholesaleandroid.MainActivity;

/**
 * Pushes a screen into a container: it replaces what is shown there, tagged and with a back-stack
 * entry both named by the screen's simple class name, so back brings the previous screen again.
 */
public class TransitionHelper {
    private FragmentManager mManager;
    private Fragment mFragment;

    private TransitionHelper(FragmentManager manager) {
        mManager = manager;
    }

    public static TransitionHelper with(FragmentManager manager) {
        return new TransitionHelper(manager);
    }

    public static TransitionHelper with(MainActivity activity) {
        return new TransitionHelper(activity.getSupportFragmentManager());
    }

    public TransitionHelper push(Fragment fragment) {
        mFragment = fragment;
        return this;
    }

    public void into(int containerId) {
        String name = mFragment.getClass().getSimpleName();
        mManager.beginTransaction()
                .replace(containerId, mFragment, name)
                .addToBackStack(name)
                .commit();
    }
}
