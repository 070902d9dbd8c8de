/*
 * Shows the shops of one category page by page, growing as the user scrolls near the end of the
 * list. onCreate takes the category id from the arguments and, when DataStore knows a named
 * category for it, uses that name as the title instead of the default. loadPage asks getShops for
 * rows starting at mList.size() and appends them; the inner ShopAdapter draws from mList and
 * ShopHolder looks its tapped row up in mList, so list, adapter and tap handler share that one
 * list. The flags mIsLoadingMore and mNoMoreItems stop the scroll listener from asking for a page
 * while one is pending or after the server total is reached.
 */
package io.almezo.shop;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.BaseFragment;
import io.almezo.data.DataStore;
import io.almezo.models.Category;
import io.almezo.models.Shop;
import io.almezo.models.ShopList;

import java.util.ArrayList;

/**
 * More shops of one category near the user, paged. A tap opens the shop.
 */
public class ShopMoreFragment extends BaseFragment {
    public static final String TAG = "ShopMoreFragment";
    public static final String ARG_CATEGORY_ID = "CategoryID";

    private String mCategoryID;
    /**
     * Stays the title when the category is not found or has no name.
     */
    private String mTitle = "更多店铺";
    private ArrayList<Shop> mList = new ArrayList<>();
    private ShopAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    private boolean mIsLoadingMore = false;
    private boolean mNoMoreItems = false;

    public static ShopMoreFragment newInstance(String categoryID) {
        ShopMoreFragment fragment = new ShopMoreFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CATEGORY_ID, categoryID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is read without a null check, so the fragment must be built through
        // newInstance.
        mCategoryID = getArguments().getString(ARG_CATEGORY_ID);
        Category category = DataStore.from(getActivity()).GetCategory(mCategoryID);
        if (category != null && category.name != null) {
            mTitle = category.name;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_shop_more, container, false);
        RecyclerView list = (RecyclerView) rootView.findViewById(R.id.shops_list);
        mLayoutManager = new LinearLayoutManager(getActivity());
        list.setLayoutManager(mLayoutManager);
        mAdapter = new ShopAdapter();
        list.setAdapter(mAdapter);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Fires when the last visible row is one of the final two, e.g. with 20 rows once
                // position 18 or 19 shows.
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
        // The offset is mList.size(), so each page continues after the rows already shown.
        AlmezoVolleyClient.with(this).getShops(mCategoryID, null, null, mList.size(), new AlmezoApiHandler<ShopList>() {
            @Override
            public void onSuccess(int statusCode, ShopList response) {
                mIsLoadingMore = false;
                // Computed before addAll: 20 held plus 15 received against a total of 35 gives 35
                // >= 35, so no more pages are asked for.
                mNoMoreItems = mList.size() + response.count >= response.total;
                mList.addAll(response.items);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int statusCode, String response) {
                // Clearing the flag lets a later scroll retry the same offset.
                mIsLoadingMore = false;
                showNetworkToast();
            }
        });
    }

    /**
     * Holds the views of one item_shop_more row; the whole row is the click target.
     */
    private class ShopHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView mLogo;
        TextView mName, mAddress;

        ShopHolder(View itemView) {
            super(itemView);
            mLogo = (ImageView) itemView.findViewById(R.id.more_shop_logo);
            mName = (TextView) itemView.findViewById(R.id.more_shop_name);
            mAddress = (TextView) itemView.findViewById(R.id.more_shop_address);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be -1 while the adapter is updating, which the bounds check
            // below turns into a no-op.
            int position = getAdapterPosition();
            if (position < 0 || position >= mList.size()) return;
            Intent intent = new Intent("io.almezo.shop.detail");
            intent.putExtra("ShopID", mList.get(position).apiId);
            startIntent(intent);
        }
    }

    /**
     * Reads mList on every call, so each change to mList must be followed by notifyDataSetChanged,
     * as loadPage does.
     */
    private class ShopAdapter extends RecyclerView.Adapter<ShopHolder> {
        @Override
        public ShopHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ShopHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_shop_more, parent, false));
        }

        @Override
        public void onBindViewHolder(ShopHolder holder, int position) {
            Shop shop = mList.get(position);
            holder.mName.setText(shop.name);
            holder.mAddress.setText(shop.address);
            // The default image is set explicitly because a recycled holder may still show the
            // previous shop's logo.
            if (shop.logoAsset != null && shop.logoAsset.remoteUrl != null) {
                Glide.with(getActivity()).load(shop.logoAsset.remoteUrl).into(holder.mLogo);
            } else {
                holder.mLogo.setImageResource(R.drawable.img_product_dft);
            }
        }

        @Override
        public int getItemCount() {
            return mList.size();
        }
    }
}
