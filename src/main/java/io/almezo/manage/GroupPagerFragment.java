/*
 * A three-tab pager for a shop's group-buy products, each tab a GroupListFragment for the same
 * shop with its own state string. GroupPagerAdapter builds each child on demand and keeps a
 * reference to it in a field, and instantiateItem also records children the fragment manager
 * restores. Selecting a tab or resuming this fragment calls onResume on every child already held,
 * and each child then forces a reload of its list.
 */
package io.almezo.manage;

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

public class GroupPagerFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = GroupPagerFragment.class.getSimpleName();
    private GroupPagerAdapter mPagerAdapter;
    private ViewPager mViewPager;
    private TabLayout mSlidingTabLayout;
    /**
     * These stay null until the pager first builds or restores the tab, so every use checks them
     * for null.
     */
    private GroupListFragment mGroupOnLineFragment, mGroupConfirmFragment, mGroupUnSuccessFragment;

    @Override
    public String getTitle() {
        return "拼团管理";
    }

    private String mShopID;

    private int mPosition;

    public static GroupPagerFragment newInstance(String shopID) {
        GroupPagerFragment fragment = new GroupPagerFragment();
        Bundle args = new Bundle();
        args.putString("ShopID", shopID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean shouldShowTabBar() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shop id is read once here and passed to each child when the adapter builds it.
        mShopID = getArguments().getString("ShopID");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_group_pager, container, false);
        setHasOptionsMenu(true);

        bindViews(rootView);

        return rootView;
    }

    private void bindViews(View rootView) {
        mViewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        mSlidingTabLayout = (TabLayout) rootView.findViewById(R.id.sliding_tabs);
        setupViews();
    }

    private void setupViews() {
        mPagerAdapter = new GroupPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        // The tab text is grey when not selected and green when selected.
        int selectedColor = Color.parseColor("#21AA8E");
        int normalColor = Color.parseColor("#AAAAAA");
        mSlidingTabLayout.setTabTextColors(normalColor, selectedColor);
        mSlidingTabLayout.setupWithViewPager(mViewPager);

        // All three cases do the same thing: move the pager to the tab and reload every child
        // created so far, not only the selected one.
        mSlidingTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                switch (tab.getPosition()) {
                    case 0:
                        mViewPager.setCurrentItem(tab.getPosition());
                        onResume();
                        break;
                    case 1:
                        mViewPager.setCurrentItem(tab.getPosition());
                        onResume();
                        break;
                    case 2:
                        mViewPager.setCurrentItem(tab.getPosition());
                        onResume();
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * Each child's onResume calls getData(true), so resuming here reloads all held lists. The
     * children also get their own lifecycle onResume. Any second load that starts while the first
     * is still running is dropped by the child's mIsLoadingMore check.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mGroupOnLineFragment != null) {
            mGroupOnLineFragment.onResume();
        }
        if (mGroupConfirmFragment != null) {
            mGroupConfirmFragment.onResume();
        }
        if (mGroupUnSuccessFragment != null) {
            mGroupUnSuccessFragment.onResume();
        }
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Uses child fragments, so the pages follow this fragment's lifecycle rather than the
     * activity's.
     */
    class GroupPagerAdapter extends FragmentPagerAdapter {

        public GroupPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    if (mGroupOnLineFragment == null) {
                        mGroupOnLineFragment = GroupListFragment.newInstance(mShopID, "3");
                    }
                    fragment=mGroupOnLineFragment;
                    break;
                case 1:
                    if (mGroupConfirmFragment == null) {
                        mGroupConfirmFragment= GroupListFragment.newInstance(mShopID, "4");
                    }
                    fragment=mGroupConfirmFragment;
                    break;
                case 2:
                    if (mGroupUnSuccessFragment == null) {
                        mGroupUnSuccessFragment = GroupListFragment.newInstance(mShopID, "5");
                    }
                    fragment=mGroupUnSuccessFragment;
                    break;
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A tab restored by the child manager comes back without getItem, so the fields are
            // set from what the pager shows.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            switch (position) {
                case 0:
                    mGroupOnLineFragment = (GroupListFragment) fragment;
                    break;
                case 1:
                    mGroupConfirmFragment = (GroupListFragment) fragment;
                    break;
                case 2:
                    mGroupUnSuccessFragment = (GroupListFragment) fragment;
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Must match the three cases in getItem, instantiateItem and getPageTitle.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The titles are in tab order. A position outside 0–2 falls back to the default title.
            return position == 0 ? "拼团中" :
                    position == 1 ? "已确认" :
                            position == 2 ? "未成功" : super.getPageTitle(position);
        }
    }
}
