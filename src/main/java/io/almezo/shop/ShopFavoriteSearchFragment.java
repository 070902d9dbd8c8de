package io.almezo.shop;

import android.os.Bundle;

/**
 * The favourite shops whose name contains the search term, filtered on the device.
 */
public class ShopFavoriteSearchFragment extends ShopFavoritesFragment {

    public static ShopFavoriteSearchFragment newInstance(String term) {
        ShopFavoriteSearchFragment fragment = new ShopFavoriteSearchFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TERM, term == null ? "" : term);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getTitle() {
        return "搜索会员店";
    }
}
