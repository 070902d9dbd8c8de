/*
 * Shows a shop's catalogue in one list drawn by ShowDetailAdapter, which is given the shop and
 * three product lists: time products, recommended products and the paged main products.
 * onCreateView starts four requests, the shop record, the time products, the recommended products
 * and the first main page, and each success updates its own data and calls refresh. Main products
 * page on scroll, gated by mIsLoadingMore and mNoMoreItems. onItemClick maps an adapter position
 * back to an index in one of the three lists from the section sizes, so it depends on the row
 * order the adapter produces.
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
import io.almezo.manage.adapter.ShowDetailAdapter;
import io.almezo.models.Product;
import io.almezo.models.ProductList;
import io.almezo.models.Shop;

import java.util.ArrayList;

/**
 * 全部商品: the shop's whole catalogue, time and recommended products first, then the shelf rows of
 * three products each, paged.
 */
public class ShopProductsFragment extends BaseFragment implements ItemClickListener {
    public static final String TAG = "ShopProductsFragment";
    public static final String ARG_SHOP_ID = "ShopID";
    public static final String ARG_IN_CHAT = "InChat";

    private String mShopID;
    /**
     * Passed through unchanged to the product detail intent.
     */
    private String mInChat;

    private ArrayList<Product> mProducts = new ArrayList<>();
    private ArrayList<Product> mTimeProducts = new ArrayList<>();
    private ArrayList<Product> mRecommendProducts = new ArrayList<>();
    private ShowDetailAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;

    private boolean mIsLoadingMore = false;
    private boolean mNoMoreItems = false;

    public static ShopProductsFragment newInstance(String shopID, String inChat) {
        ShopProductsFragment fragment = new ShopProductsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SHOP_ID, shopID);
        args.putString(ARG_IN_CHAT, inChat);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getTitle() {
        return "全部商品";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mShopID = getArguments().getString(ARG_SHOP_ID);
        mInChat = getArguments().getString(ARG_IN_CHAT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_shop_products, container, false);
        RecyclerView list = (RecyclerView) rootView.findViewById(R.id.products_list);
        mLayoutManager = new LinearLayoutManager(getActivity());
        list.setLayoutManager(mLayoutManager);
        // The three lists are only ever changed in place with clear and addAll, never reassigned,
        // so the instances given here stay the ones the fragment fills.
        mAdapter = new ShowDetailAdapter(getActivity(), null, mProducts, mTimeProducts, mRecommendProducts);
        mAdapter.setItemClickListener(this);
        list.setAdapter(mAdapter);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Fires when the last visible row is one of the final two, e.g. with 20 rows once
                // position 18 or 19 shows.
                if (mLayoutManager.findLastVisibleItemPosition() >= mLayoutManager.getItemCount() - 2
                        && !mIsLoadingMore && !mNoMoreItems) {
                    loadProducts(false);
                }
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        // Three independent requests whose answers can come in any order; each success refreshes,
        // so the list may redraw several times as sections arrive.
        loadShop();
        loadProducts(true);
        return rootView;
    }

    /**
     * Every data change goes through here, calling serializeType before notifyDataSetChanged.
     */
    private void refresh() {
        mAdapter.serializeType();
        mAdapter.notifyDataSetChanged();
    }

    private void loadShop() {
        AlmezoVolleyClient.with(this).getShop(mShopID, new AlmezoApiHandler<Shop>() {
            @Override
            public void onSuccess(int statusCode, Shop response) {
                // The shop record is set straight on the adapter's field.
                mAdapter.mShop = response;
                refresh();
            }

            @Override
            public void onFailure(int statusCode, String response) {
                showNetworkToast();
            }
        });
        AlmezoVolleyClient.with(this).getShopTimeProducts(mShopID, new AlmezoApiHandler<ProductList>() {
            @Override
            public void onSuccess(int statusCode, ProductList response) {
                // Replaces the section rather than appending; a failure leaves it unchanged with
                // no message.
                mTimeProducts.clear();
                mTimeProducts.addAll(response.items);
                refresh();
            }

            @Override
            public void onFailure(int statusCode, String response) {
            }
        });
        AlmezoVolleyClient.with(this).getShopRecommendProducts(mShopID, new AlmezoApiHandler<ProductList>() {
            @Override
            public void onSuccess(int statusCode, ProductList response) {
                mRecommendProducts.clear();
                mRecommendProducts.addAll(response.items);
                refresh();
            }

            @Override
            public void onFailure(int statusCode, String response) {
            }
        });
    }

    private void loadProducts(final boolean forceRefresh) {
        // The check sits inside the method, so any call made while a page is pending, forced
        // refresh or not, is dropped.
        if (mIsLoadingMore) return;
        mIsLoadingMore = true;
        int start = forceRefresh ? 0 : mProducts.size();
        AlmezoVolleyClient.with(this).getShopProducts(mShopID, start, new AlmezoApiHandler<ProductList>() {
            @Override
            public void onSuccess(int statusCode, ProductList response) {
                mIsLoadingMore = false;
                // Cleared only on success, so the old products stay visible while the request runs
                // and remain if it fails.
                if (forceRefresh) mProducts.clear();
                // Computed after the clear, so a refresh counts from zero: 0 + 30 received against
                // a total of 30 stops paging.
                mNoMoreItems = mProducts.size() + response.count >= response.total;
                mProducts.addAll(response.items);
                refresh();
            }

            @Override
            public void onFailure(int statusCode, String response) {
                mIsLoadingMore = false;
                showNetworkToast();
            }
        });
    }

    private void openProduct(ArrayList<Product> list, int index) {
        // Positions that map outside the list, such as section header rows, open nothing.
        if (index < 0 || index >= list.size()) return;
        Intent intent = new Intent("io.almezo.shop.product.detail");
        intent.putExtra("ProductID", list.get(index).apiID);
        intent.putExtra("InChat", mInChat);
        startIntent(intent);
    }

    @Override
    public void onItemClick(View view, int position) {
        // Worked layout: with 3 time and 2 recommended products, time items sit at positions 2 to
        // 4, recommended at 6 and 7, and shelf row 0 at position 9; each non-empty section takes
        // its count plus one more row.
        int timeCount = mTimeProducts.size();
        int recommendCount = mRecommendProducts.size();
        int id = view.getId();
        if (id == R.id.product_item) {
            openProduct(mTimeProducts, position - 2);
            return;
        }
        if (id == R.id.recommend_product_item) {
            // With timeCount 3, a recommended tap at position 6 gives 6 - 2 - 4 = index 0.
            openProduct(mRecommendProducts, position - 2 - (timeCount > 0 ? timeCount + 1 : 0));
            return;
        }
        // Maps which of the three product views in a shelf row was tapped to 0, 1 or 2; any other
        // view gives -1 and is ignored.
        int slot = id == R.id.product1_layout ? 0 : id == R.id.product2_layout ? 1 : id == R.id.product3_layout ? 2 : -1;
        if (slot >= 0) {
            // With timeCount 3 and recommendCount 2, a tap on product2_layout at position 10 gives
            // row 10 - 2 - 4 - 3 = 1, so index 1 * 3 + 1 = 4.
            int row = position - 2 - (timeCount > 0 ? timeCount + 1 : 0) - (recommendCount > 0 ? recommendCount + 1 : 0);
            openProduct(mProducts, row * 3 + slot);
        }
    }
}
