/*
 * Shows a fixed waiting screen with no options menu, titled for member top-up, and turns the back
 * press into an app intent.
 */
package io.almezo.manage;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import io.almezo.common.BaseFragment;

public class WaitingApplyFragment extends BaseFragment {
    public final static String TAG = "WaitingApplyFragment";

    private Button mButtonBack;

    /**
     * No arguments are put in; the Bundle is empty.
     */
    public static WaitingApplyFragment newInstance() {
        WaitingApplyFragment fragment = new WaitingApplyFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Both calls keep this screen from adding or showing options menu items.
        setHasOptionsMenu(false);
        setMenuVisibility(false);
        View rootView = inflater.inflate(R.layout.fragment_manage_waiting_check, container, false);
        return rootView;
    }

    @Override
    public String getTitle() {
        return "会员充值";
    }

    @Override
    public boolean onBackClicked() {
        // Back is turned into an intent with action io.almezo.manage.back and handed to
        // startIntent. Returning true marks the press as handled here.
        Intent intent = new Intent("io.almezo.manage.back");
        startIntent(intent);
        return true;
    }
}
