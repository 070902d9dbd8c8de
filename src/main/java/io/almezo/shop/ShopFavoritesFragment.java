/*
 * Lists the user's favourite shops, paged on scroll; when mTerm is set, each page is filtered on
 * the device and pages keep loading on their own until the server says all rows are fetched.
 * Because filtering can drop rows, mLoaded counts rows received from the server and serves as the
 * next offset, while mList holds only the kept rows the adapter shows. loadPage(true) restarts at
 * offset 0 and clears the list only when the answer arrives. The search button hands a trimmed
 * term to the host through mListener, and a row tap either opens the shop or asks the server to
 * move it to the top and then reloads from the start.
 */
package io.almezo.shop;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.BaseFragment;
import io.almezo.common.ItemClickListener;
import io.almezo.models.ShopPreference;
import io.almezo.models.ShopPreferenceListNew;
import io.almezo.models.ShopPreferenceNew;
import io.almezo.shop.favorites.ShopFavoriteListAdapter;

import java.util.ArrayList;

/**
 * 我的会员店: the shops the user has favourited, paged. With a search term (ShopFavoriteSearchFragment)
 * every page is loaded and only the shops whose name contains the term are kept.
 */
public class ShopFavoritesFragment extends BaseFragment implements ItemClickListener, View.OnClickListener {
    public static final String TAG = "ShopFavoritesFragment";
    public static final String ARG_TERM = "Term";

    /**
     * Null shows every favourite shop.
     */
    protected String mTerm;

    private ArrayList<ShopPreferenceNew> mList = new ArrayList<>();
    private ShopFavoriteListAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    private EditText mSearchEt;

    /**
     * Rows fetched from the server so far: the offset of the next page.
     */
    private int mLoaded = 0;
    private boolean mIsLoadingMore = false;
    private boolean mNoMoreItems = false;

    public static ShopFavoritesFragment newInstance() {
        return new ShopFavoritesFragment();
    }

    @Override
    public String getTitle() {
        return "我的会员店";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when built by newInstance, leaving mTerm null, which means no
        // filtering; the search subclass supplies ARG_TERM.
        if (getArguments() != null) {
            mTerm = getArguments().getString(ARG_TERM);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_shop_favorites, container, false);
        mSearchEt = (EditText) rootView.findViewById(R.id.search_et);
        rootView.findViewById(R.id.search_btn).setOnClickListener(this);
        // Prefills the search box with the active term so the user can edit it.
        if (mTerm != null) mSearchEt.setText(mTerm);

        RecyclerView list = (RecyclerView) rootView.findViewById(R.id.favorites_list);
        mLayoutManager = new LinearLayoutManager(getActivity());
        list.setLayoutManager(mLayoutManager);
        mAdapter = new ShopFavoriteListAdapter(getActivity(), mList);
        mAdapter.setItemClickListener(this);
        list.setAdapter(mAdapter);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Fires when the last visible row is one of the final two, e.g. with 20 rows once
                // position 18 or 19 shows; mIsLoadingMore also blocks this while a search is
                // chaining its own loads.
                if (mLayoutManager.findLastVisibleItemPosition() >= mLayoutManager.getItemCount() - 2
                        && !mIsLoadingMore && !mNoMoreItems) {
                    loadPage(false);
                }
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        loadPage(true);
        return rootView;
    }

    private void loadPage(final boolean refresh) {
        mIsLoadingMore = true;
        // A refresh asks for offset 0; otherwise mLoaded continues after every row received so
        // far, kept or not.
        AlmezoVolleyClient.with(this).getMyVipShop(refresh ? 0 : mLoaded, new AlmezoApiHandler<ShopPreferenceListNew>() {
            @Override
            public void onSuccess(int statusCode, ShopPreferenceListNew response) {
                mIsLoadingMore = false;
                // The list is cleared here rather than before the request, so old rows stay on
                // screen while it runs and remain if it fails.
                if (refresh) {
                    mList.clear();
                    mLoaded = 0;
                }
                // Counts every row received, matched or not: a search page of 20 rows with 3
                // matches adds 20 to mLoaded but only 3 to mList.
                mLoaded += response.count;
                mNoMoreItems = mLoaded >= response.total;
                for (ShopPreferenceNew spn : response.items) {
                    // A case-sensitive substring match; with a term set, shops whose name is null
                    // are dropped.
                    if (mTerm == null || (spn.shopPreference.shop.name != null && spn.shopPreference.shop.name.contains(mTerm))) {
                        mList.add(spn);
                    }
                }
                mAdapter.notifyDataSetChanged();
                // A search looks through every page.
                if (mTerm != null && !mNoMoreItems && response.count > 0) {
                    // The response.count > 0 test ends the chain if the server sends an empty page
                    // before the total is reached, since mLoaded would not move and the same
                    // offset would be asked for again and again.
                    loadPage(false);
                }
            }

            @Override
            public void onFailure(int statusCode, String response) {
                // mLoaded is left unchanged, so a search chain stops here and resumes from the
                // same offset on the next scroll-triggered load.
                mIsLoadingMore = false;
                showNetworkToast();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Nothing happens without a host listener; the host receives a "Search" event with the
        // term in the Term extra.
        if (v.getId() == R.id.search_btn && mListener != null) {
            String term = mSearchEt.getText().toString().trim();
            // A blank or whitespace-only term is ignored.
            if (term.isEmpty()) return;
            Intent intent = new Intent();
            intent.putExtra("Term", term);
            mListener.onFragmentInteraction("Search", intent);
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // Guards against taps reported for positions no longer in mList.
        if (position < 0 || position >= mList.size()) return;
        ShopPreferenceNew spn = mList.get(position);
        if (view.getId() == R.id.click_container) {
            Intent intent = new Intent("io.almezo.shop.detail");
            intent.putExtra("ShopID", spn.shopPreference.shop.apiId);
            startIntent(intent);
        } else if (view.getId() == R.id.item_top) {
            // The server is given the preference's own ApiID, not the shop id; on success the
            // whole list is reloaded from offset 0 so the new order shows.
            AlmezoVolleyClient.with(this).moveVipTop(spn.shopPreference.ApiID, new AlmezoApiHandler<ShopPreference>() {
                @Override
                public void onSuccess(int statusCode, ShopPreference response) {
                    loadPage(true);
                }

                @Override
                public void onFailure(int statusCode, String response) {
                    showNetworkToast();
                }
            });
        }
    }
}
