package io.almezo.common;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * What a screen tells its host: attached, resumed, a typed interaction, or an intent that one of
 * the delegates handles.
 */
public interface FragmentListener {
    void onFragmentAttached(String type);

    void onFragmentResumed(String type, Bundle arguments);

    void onFragmentResumed(BaseFragment fragment, Bundle arguments);

    void onFragmentInteraction(String type, Intent arguments);

    void onFragmentInteraction(String type, Fragment sender, Intent arguments);

    boolean onFragmentIntent(Fragment sender, Intent arguments);

    boolean onFragmentIntent(Fragment sender, Intent arguments, int request);
}
