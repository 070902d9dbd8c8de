/*
 * Controls the bottom tab bar: it binds the tab views, shows or hides the bar, and swaps the main
 * content between cached tab fragments. selectTab first checks that a logged-in user owns a shop.
 * It returns early if the target tab is already showing, then clears the back stack, hides the
 * activity's current fragment and shows or adds the target, and finally updates which tab looks
 * selected.
 */
package io.almezo.qianmowholesaleandroid;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import io.almezo.common.AppState;
import io.almezo.data.DataStore;
import io.almezo.manage.ManageFragment;
import io.almezo.models.User;
import io.almezo.order.delivery.NewOrderSellerPagerFragment;

public class TabBarDelegate {

    private MainActivity mActivity;
    private FragmentManager mFragMan;

    /**
     * Root view of the tab bar. It is both the ButterKnife binding source and the view whose
     * visibility showTabBar and hideTabBar toggle.
     */
    private View mContainerView;

    @Bind(R.id.tab_discovery)
    ViewGroup mTabDiscovery;

    @Bind(R.id.tab_order)
    ViewGroup mTabOrder;

    @Bind(R.id.tab_manage)
    ViewGroup mTabManage;

    /**
     * Tab fragments are created lazily on the first visit and then reused, so switching back shows
     * the same instance with its state intact.
     */
    private Fragment mDiscoveryFrag;
    private Fragment mOrderListFrag;
    private Fragment mManageFrag;

    public TabBarDelegate(MainActivity activity, ViewGroup containerView) {
        mActivity = activity;
        mFragMan = mActivity.getSupportFragmentManager();
        mContainerView = containerView;

        // Fills the three @Bind fields; they are null until this runs.
        ButterKnife.bind(this, mContainerView);

    }

    /**
     * Only the order and manage tabs are wired; they map to codes 1 and 3.
     */
    @OnClick({R.id.tab_order, R.id.tab_manage})
    public void onTabClicked(View view) {
        int id = view.getId();
        if (id == R.id.tab_order) {
            selectTab(1);
        }
        if (id == R.id.tab_manage) {
            selectTab(3);
        }
    }

    public void showTabBar() {
        mContainerView.setVisibility(View.VISIBLE);
    }

    public void hideTabBar() {
        // GONE also removes the bar's layout space, unlike INVISIBLE.
        mContainerView.setVisibility(View.GONE);
    }

    // 0 = discovery, 1 = order, 3 = manage
    private void selectTabViews(int type) {
        // All tabs are cleared first so that at most one ends up selected; code 0 leaves every tab
        // unselected.
        mTabDiscovery.setSelected(false);
        mTabOrder.setSelected(false);
        mTabManage.setSelected(false);

        if (type == 1) {
            mTabOrder.setSelected(true);
        }

        if (type == 3) {
            mTabManage.setSelected(true);
        }

    }

    public void selectTab(int type) {
        // The shop check applies only to logged-in users on codes 0 and 1. A logged-in user with
        // no shop gets a toast and nothing changes, while a logged-out user passes straight
        // through.
        if(type == 0 || type == 1){
            if(AppState.IsLoggedIn){
                User currentUser = DataStore.from(mActivity).GetUser(AppState.Username);
                if(currentUser.shop == null) {
                    Toast.makeText(mActivity, "您还不是商家", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }
        Fragment newFragment = null;

        String tagOfCurrentFragment = null;
        if (mActivity.mCurrentFragment != null) {
            tagOfCurrentFragment = mActivity.mCurrentFragment.getClassName();
            Log.i("TabDelegate", tagOfCurrentFragment);
        }
        switch (type) {
            case 0:
                break;

            case 1:
                // Comparing against the target's simple class name makes a tap on the tab already
                // showing return without touching the back stack.
                if(tagOfCurrentFragment != null && tagOfCurrentFragment.equals(NewOrderSellerPagerFragment.class.getSimpleName())) {
                    return;
                }
                if (mOrderListFrag == null) {
                    mOrderListFrag = NewOrderSellerPagerFragment.newInstance();
                }
                newFragment = mOrderListFrag;
                break;

            case 3:
                if(tagOfCurrentFragment != null && tagOfCurrentFragment.equals(ManageFragment.class.getSimpleName())) {
                    return;
                }
                if (mManageFrag == null) {
                    mManageFrag = ManageFragment.newInstance();
                }
                newFragment = mManageFrag;
                break;
        }

        if (newFragment != null) {

            // Pops every back-stack entry synchronously, so screens pushed on top are gone before
            // the tab transaction is built.
            mFragMan.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            Fragment ToHide = mActivity.mCurrentFragment;
            FragmentTransaction transaction = mFragMan.beginTransaction();
            if (ToHide != null) {
                transaction.hide(ToHide);
                Log.i("TabBarDelegate", "ToHide: " + ToHide + " @ " + ToHide.isAdded() + " @ " + ToHide.isHidden());
            }
            Log.i("TabBarDelegate", "ToAdd: " + newFragment + " @ " + newFragment.isAdded() + " @ " + newFragment.isHidden());

            // A cached fragment that is already added is only shown again. Adding the same
            // instance a second time would make the fragment manager throw.
            if (newFragment.isAdded()) {
                transaction.show(newFragment);
            } else {
                transaction.add(R.id.container, newFragment);
            }

            // commit runs asynchronously, while the tab highlight is updated right away.
            transaction.commit();
            selectTabViews(type);
        }
    }

}
