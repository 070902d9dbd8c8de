/*
 * Hosts two order lists in a ViewPager with a tab strip. The adapter builds the all-orders list
 * for the first page and the to-deliver list for the second, and its page titles become the tab
 * labels once the tabs are tied to the pager. The adapter uses the child fragment manager, so the
 * page fragments are owned by this fragment rather than by the activity.
 */
package io.almezo.order.delivery;

import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.almezo.common.BaseFragment;
import io.almezo.order.R;

/**
 * 我的零售: the seller's retail orders ("0", all) and the orders to deliver ("1") in two tabs.
 */
public class NewOrderSellerPagerFragment extends BaseFragment {
    public static final String TAG = NewOrderSellerPagerFragment.class.getSimpleName();
    /**
     * The state the server reads as "paid, waiting to be delivered".
     */
    public static final String STATE_TO_DELIVER = "1";
    private ViewPager mViewPager;
    private TabLayout mSlidingTabLayout;

    public static NewOrderSellerPagerFragment newInstance() {
        return new NewOrderSellerPagerFragment();
    }

    @Override
    public String getTitle() {
        return "我的零售";
    }

    @Override
    public boolean shouldShowTabBar() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_group_pager, container, false);
        mViewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        mSlidingTabLayout = (TabLayout) rootView.findViewById(R.id.sliding_tabs);
        mViewPager.setAdapter(new OrderPagerAdapter(getChildFragmentManager()));
        // The first colour is used for unselected tab text and the second for the selected tab.
        mSlidingTabLayout.setTabTextColors(Color.parseColor("#AAAAAA"), Color.parseColor("#21AA8E"));
        // Comes after setAdapter so the tabs are created from the adapter's page count and titles.
        mSlidingTabLayout.setupWithViewPager(mViewPager);
        return rootView;
    }

    class OrderPagerAdapter extends FragmentPagerAdapter {

        public OrderPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 gets state "0" and every other position gets STATE_TO_DELIVER;
            // FragmentPagerAdapter calls this only when that page's fragment does not exist yet.
            return position == 0 ? OrderSellerListFragment.newInstance("0")
                    : OrderSellerQmSendListFragment.newInstance(STATE_TO_DELIVER);
        }

        @Override
        public int getCount() {
            // Must match the two cases in getItem and getPageTitle, which send every position
            // other than 0 to the second page.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return position == 0 ? "零售订单" : "阡陌送";
        }
    }
}
