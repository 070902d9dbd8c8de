/*
 * Routes the map's intents onto the main container: onFragmentIntent pushes the map itself, a
 * search results screen or a shop's detail screen, and returns true only when it handled the
 * intent. The other callbacks do nothing, and the variant with a request code returns false.
 */
package io.almezo.qianmowholesaleandroid.delegates;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import io.almezo.common.BaseFragment;
import io.almezo.common.FragmentListener;
import io.almezo.common.TransitionHelper;
import io.almezo.map.MapFragment;
import io.almezo.qianmowholesaleandroid.MainActivity;
import io.almezo.qianmowholesaleandroid.R;
import io.almezo.search.SearchResultFragment;
import io.almezo.shop.ShopDetailFragment;

/**
 * 地图 Delegate: opens the nearby-shops map, and what the map sends (search, a shop's detail).
 */
public class MapDelegate implements FragmentListener {

    private MainActivity mActivity;
    private FragmentManager mManager;

    public MapDelegate(MainActivity activity) {
        this.mActivity = activity;
        mManager = activity.getSupportFragmentManager();
    }

    @Override
    public void onFragmentAttached(String tag) {

    }

    @Override
    public void onFragmentResumed(String tag, Bundle args) {

    }

    @Override
    public void onFragmentResumed(BaseFragment f, Bundle args) {

    }

    @Override
    public void onFragmentInteraction(String tag, Intent args) {

    }

    @Override
    public void onFragmentInteraction(String tag, Fragment other, Intent args) {

    }

    /**
     * Handles io.almezo.map and the actions MapFragment sends (io.almezo.map.search and
     * io.almezo.map_shop).
     */
    @Override
    public boolean onFragmentIntent(Fragment fragment, Intent intent) {
        final String action = intent.getAction();
        // Actions outside the map namespace are left for other handlers by returning false.
        if (!action.startsWith(MapFragment.NAMESPACE)) {
            return false;
        }
        switch (action) {
            case MapFragment.NAMESPACE:
                TransitionHelper.with(mManager).push(MapFragment.newInstance()).into(R.id.container);
                return true;
            case MapFragment.ACTION_SEARCH:
                // Search opens the results screen with an empty query string.
                TransitionHelper.with(mManager).push(SearchResultFragment.newInstance("")).into(R.id.container);
                return true;
            case MapFragment.ACTION_SHOP_DETAIL:
                String shopID = intent.getStringExtra(MapFragment.ARG_SHOP_ID);
                // A shop-detail intent without a shop ID is reported as not handled, so no detail
                // screen opens without an ID.
                if (shopID == null) {
                    return false;
                }
                TransitionHelper.with(mManager).push(ShopDetailFragment.newInstance(shopID, false)).into(R.id.container);
                return true;
        }
        // Any other action under the map namespace is not handled here.
        return false;
    }

    @Override
    public boolean onFragmentIntent(Fragment fragment, Intent intent, int requestCode) {
        // Intents sent with a request code are never handled by this delegate.
        return false;
    }
}
