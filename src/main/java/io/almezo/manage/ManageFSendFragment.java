/*
 * Hosts the group-message screen for one shop as a tab bar driven by FsendTabBarDelegate, opening
 * on the first tab. The keyboard is hidden whenever the fragment pauses or is destroyed. Activity
 * results are passed on to the delegate's image tab when one exists.
 */
package io.almezo.manage;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.almezo.common.BaseFragment;
import io.almezo.common.KeyboardUtil;

public class ManageFSendFragment extends BaseFragment {

    public static final String TAG = "ManageFSendFragment";
    private ViewGroup mTabBar;
    private FsendTabBarDelegate mTabBarDelegate;
    private String mShopID;

    @Override
    public String getTitle() {
        return "群发消息";
    }

    public static ManageFSendFragment newInstance(String shopID) {
        ManageFSendFragment fragment = new ManageFSendFragment();
        Bundle args = new Bundle();
        args.putString("ShopID", shopID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The shop id must be read before onCreateView, because bindView hands it to the delegate.
        mShopID = (String) getArguments().get("ShopID");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_manage_fsend, container, false);
        bindView(rootView);
        // selectTab needs the delegate that bindView has just created, so this call must come
        // after bindView.
        mTabBarDelegate.selectTab(0);
        return rootView;
    }

    private void bindView(View rootView) {
        mTabBar = (ViewGroup) rootView.findViewById(R.id.tab_bar);
        mTabBarDelegate = new FsendTabBarDelegate(this, mTabBar, mShopID);
    }

    @Override
    public void onPause() {
        KeyboardUtil.hideKeyboard(getActivity());
        super.onPause();
    }

    @Override
    public void onDestroy() {
        KeyboardUtil.hideKeyboard(getActivity());
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "ManageFSendFragmentresult OK");

        // Forward the result to the image tab, which started the request
        if (mTabBarDelegate.mImgFrag != null) {
            mTabBarDelegate.mImgFrag.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
