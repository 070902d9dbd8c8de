/*
 * Hosts two SaleListFragment pages for one shop in a ViewPager tied to a TabLayout; the first page
 * is built with state "1" and the second with state "2". The inner adapter keeps references to
 * both child fragments, set by getItem when a page is created and by instantiateItem when the
 * child FragmentManager restores one. onResume forwards to whichever children are cached, which
 * makes each of them reload its first page. Selecting tab 0 or 1 moves the pager and calls
 * onResume again, so a tab switch refreshes both lists.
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

public class SalePagerFragment extends BaseFragment implements View.OnClickListener{
    public final static String TAG = "SalePagerFragment";
    private ViewPager mViewPager;
    private TabLayout mSlidingTabLayout;
    private SalePagerAdapter mPagerAdapter;
    private int mPosition;

    /**
     * Cached child pages, null until the pager adapter creates or restores them; onResume and the
     * tab listener reach the lists through these references.
     */
    private SaleListFragment mSaleOnLineFragment;
    private SaleListFragment mSaleNotLineFragment;

    private String mShopID;

    @Override
    public String getTitle() {
        return "我的货架";
    }

    public static SalePagerFragment newInstance(String shopId) {
        SalePagerFragment fragment = new SalePagerFragment();

        Bundle args = new Bundle();
        args.putString("ShopID",shopId);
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
        this.mShopID = this.getArguments().getString("ShopID");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sale_pager, container, false);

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
        // Uses the child fragment manager so the pages belong to this fragment and are saved and
        // restored with it.
        mPagerAdapter = new SalePagerAdapter(this.getChildFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);

        int selectedColor = Color.parseColor("#21AA8E");
        int normalColor = Color.parseColor("#AAAAAA");
        // The first argument is the colour for unselected tabs and the second is for the selected
        // one.
        mSlidingTabLayout.setTabTextColors(normalColor, selectedColor);

        // setupWithViewPager creates the tabs from the adapter's count and page titles.
        mSlidingTabLayout.setupWithViewPager(mViewPager);
        mSlidingTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                switch (tab.getPosition()){
                    case 0:
                        // The listener moves the pager itself rather than relying on the one
                        // setupWithViewPager installs, then calls onResume to reload both cached
                        // lists.
                        mViewPager.setCurrentItem(tab.getPosition());
                        SalePagerFragment.this.onResume();
                        break;
                    case 1:
                        mViewPager.setCurrentItem(tab.getPosition());
                        SalePagerFragment.this.onResume();
                        break;
                    default:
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
    @Override
    public void onResume() {
        super.onResume();
        // Calls each cached child's onResume directly, which runs a forced reload in that list;
        // the null checks cover pages not yet created.
        if (mSaleOnLineFragment != null)   mSaleOnLineFragment.onResume();
        if (mSaleNotLineFragment != null) mSaleNotLineFragment.onResume();

    }
    @Override
    public void onClick(View v) {
    }

    /**
     * Supplies the two fixed pages; getCount and getPageTitle must stay in step with the positions
     * handled in getItem and instantiateItem.
     */
    class SalePagerAdapter extends FragmentPagerAdapter {
        public SalePagerAdapter(FragmentManager fm) {
            super(fm);
        }
        /**
         * FragmentPagerAdapter calls this only when no fragment for the page exists yet. Fragments
         * restored by the manager bypass it, so instantiateItem sets the cached fields.
         */
        public Fragment getItem(int position) {
            Fragment fragment = null;

            switch (position) {
                case 0:
                    // Reuses the cached instance if one exists, so the pager and onResume work on
                    // the same fragment.
                    if (mSaleOnLineFragment == null) mSaleOnLineFragment = SaleListFragment.newInstance(mShopID, "1");
                    fragment = mSaleOnLineFragment;
                    break;
                case 1:
                    if (mSaleNotLineFragment == null) mSaleNotLineFragment = SaleListFragment.newInstance(mShopID, "2");
                    fragment = mSaleNotLineFragment;
                    break;
            }

            return fragment;
        }
        public Object instantiateItem(ViewGroup container, int position) {
            // super returns either the fragment the manager already holds for this position or a
            // new one from getItem; storing it keeps the cached fields pointing at the fragment
            // actually shown.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            switch (position) {
                case 0:
                    mSaleOnLineFragment = (SaleListFragment) fragment;
                    break;
                case 1:
                    mSaleNotLineFragment = (SaleListFragment) fragment;
                    break;
            }
            return fragment;
        }
        public int getCount() {
            return 2;
        }
        public CharSequence getPageTitle(int position) {
            // Positions other than 0 and 1 fall back to the base class title.
            return (position == 0) ? "正在销售" : (position == 1) ? "已下架" : super.getPageTitle(position);
        }
    }

}
