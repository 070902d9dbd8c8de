/*
 * Shows a shop's fans in a list that grows one server page at a time as the user scrolls near its
 * end. onCreate reads the shop id from the arguments, onCreateView builds the list and asks for
 * the first page, and loadPage appends each page to mList, the same list the adapter draws from.
 * Two flags, mIsLoadingMore and mNoMoreItems, stop the scroll listener from asking for a page
 * while one is pending or once the server total is reached. A tap on a fan row starts an intent
 * carrying the shop id and that fan's user name.
 */
package io.almezo.shop;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.BaseFragment;
import io.almezo.common.ItemClickListener;
import io.almezo.manage.adapter.VipListAdapter;
import io.almezo.models.Fans;
import io.almezo.models.FansList;

import java.util.ArrayList;

/**
 * 店铺会员: the shop's fans, paged. A tap opens that fan's spending at the shop.
 */
public class ShopFansFragment extends BaseFragment implements ItemClickListener {
    public static final String TAG = "ShopFansFragment";
    public static final String ARG_SHOP_ID = "ShopID";

    private String mShopID;
    private ArrayList<Fans> mList = new ArrayList<>();
    private VipListAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    private boolean mIsLoadingMore = false;
    private boolean mNoMoreItems = false;

    /**
     * The shop id travels in the arguments Bundle because onCreate reads it back from there with
     * no null check on getArguments(), so the fragment must be built through this factory.
     */
    public static ShopFansFragment newInstance(String shopID) {
        ShopFansFragment fragment = new ShopFansFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SHOP_ID, shopID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getTitle() {
        return "店铺会员";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mShopID = getArguments().getString(ARG_SHOP_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_shop_fans, container, false);
        RecyclerView list = (RecyclerView) rootView.findViewById(R.id.fans_list);
        mLayoutManager = new LinearLayoutManager(getActivity());
        list.setLayoutManager(mLayoutManager);
        mAdapter = new VipListAdapter(getActivity(), mList);
        mAdapter.setItemClickListener(this);
        list.setAdapter(mAdapter);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Fires when the last visible row is one of the final two, e.g. with 20 rows once
                // position 18 or 19 shows; the flags keep repeated scroll events from stacking
                // requests.
                if (mLayoutManager.findLastVisibleItemPosition() >= mLayoutManager.getItemCount() - 2
                        && !mIsLoadingMore && !mNoMoreItems) {
                    loadPage();
                }
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        loadPage();
        return rootView;
    }

    private void loadPage() {
        mIsLoadingMore = true;
        // The offset is mList.size(), the rows already held, so each page starts where the last
        // one ended.
        AlmezoVolleyClient.with(this).getShopFans(mShopID, mList.size(), 0, new AlmezoApiHandler<FansList>() {
            @Override
            public void onSuccess(int statusCode, FansList response) {
                mIsLoadingMore = false;
                // Computed before addAll, so the size is the count held before this page: e.g. 20
                // held plus 15 received against a total of 35 gives 35 >= 35 and stops further
                // loads.
                mNoMoreItems = mList.size() + response.count >= response.total;
                mList.addAll(response.items);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int statusCode, String response) {
                // Clearing the flag on failure lets a later scroll try the same offset again.
                mIsLoadingMore = false;
                showNetworkToast();
            }
        });
    }

    @Override
    public void onItemClick(View view, int position) {
        // Only a tap on the row layout opens the spending view, and only for a position inside
        // mList.
        if (view.getId() == R.id.layout_vip && position >= 0 && position < mList.size()) {
            // The target screen is found by this action string and reads the ShopID and UserName
            // extras.
            Intent intent = new Intent("io.almezo.shop.expense");
            intent.putExtra("ShopID", mShopID);
            intent.putExtra("UserName", mAdapter.getUser(position).username);
            startIntent(intent);
        }
    }
}
