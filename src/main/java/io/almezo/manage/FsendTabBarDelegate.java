/*
 * Drives a two-tab bar, word and image, that swaps child fragments of a host fragment inside
 * R.id.container. A tab click calls selectTab, which creates that tab's fragment with the shop ID
 * on first use. In a single committed transaction it hides the current fragment and shows or adds
 * the chosen one, then marks the matching tab view as selected. Fragments are hidden and not
 * removed, so each keeps its state across switches. The constructor looks up both tab views and
 * sets their listeners, so containerView must already contain them.
 */
package io.almezo.manage;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import io.almezo.common.BaseFragment;
import io.almezo.common.KeyboardUtil;

public class FsendTabBarDelegate implements View.OnClickListener {
    /**
     * Public and created on first use; a fragment assigned here from outside is used as is instead
     * of a new one being created.
     */
    public BaseFragment mImgFrag;
    public BaseFragment mWordFrag;

    private View mContainerView;

    private BaseFragment mCurrentFragment;
    private View mWordManage;
    private View mImgManage;
    private Fragment mFragment;
    private FragmentManager mFragMan;
    private String mShopID;

    public FsendTabBarDelegate(Fragment fragment, ViewGroup containerView,
                               String shopID) {
        mFragment = fragment;
        // Uses the host's child manager, so the tab fragments are tied to the host fragment's
        // lifecycle.
        mFragMan = mFragment.getChildFragmentManager();
        mContainerView = containerView;
        mShopID = shopID;
        InitView(containerView);
        initListener();
    }

    private void InitView(View view) {
        mWordManage = view.findViewById(R.id.word_bar);
        mImgManage = view.findViewById(R.id.img_bar);
    }


    private void initListener() {
        mWordManage.setOnClickListener(this);
        mImgManage.setOnClickListener(this);
    }


    public void showTabBar() {
        mContainerView.setVisibility(View.VISIBLE);
    }

    public void hideTabBar() {
        mContainerView.setVisibility(View.GONE);
    }

    /**
     * Clears both tabs first so only the chosen one is selected; switching to the image tab also
     * hides the soft keyboard.
     */
    private void selectTabViews(int index) {
        mWordManage.setSelected(false);
        mImgManage.setSelected(false);
        if (index == 0) {
            mWordManage.setSelected(true);

        }
        if (index == 1) {
            KeyboardUtil.hideKeyboard(mFragment.getActivity());
            mImgManage.setSelected(true);
        }

    }

    public void selectTab(int index) {
        BaseFragment selectedFragment = null;

        // Indexes other than 0 and 1 leave selectedFragment null, and the method then does
        // nothing.
        switch (index) {
            case 0:
                if (mWordFrag == null) {
                    mWordFrag = ManageFSendWordFragment.newInstance(mShopID);
                }
                selectedFragment = mWordFrag;
                break;
            case 1:
                if (mImgFrag == null) {
                    mImgFrag = ManageFSendImgFragment.newInstance(mShopID);
                }
                selectedFragment = mImgFrag;
                break;
        }

        if (selectedFragment != null) {
            Fragment fragToHide = mCurrentFragment;

            FragmentTransaction trans = mFragMan.beginTransaction();
            if (fragToHide != null) {
                trans.hide(fragToHide);
            }

            // The fragment is added only the first time; later selections just show the existing
            // instance.
            if (selectedFragment.isAdded()) {
                trans.show(selectedFragment);
            } else {
                trans.add(R.id.container, selectedFragment);
            }

            trans.commit();

            mCurrentFragment = selectedFragment;

            selectTabViews(index);

        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.word_bar) {
            selectTab(0);

        }
        if (id == R.id.img_bar) {
            selectTab(1);

        }


    }
}
