/*
 * Lists a shop's products page by page and lets the user go on to order. getData fetches one page
 * from the server, starting at offset 0 on a refresh or at the current list size when appending,
 * and writes into mProducts, the same list the adapter was given. mIsLoading lets only one request
 * run at a time, so a pull-to-refresh and a scroll-triggered load never overlap. Scrolling near
 * the end keeps loading until mTotal items are held, and the order button passes the shop ID on by
 * intent action.
 */
package io.almezo.order;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.BaseFragment;
import io.almezo.manage.adapter.OrderProductsAdapter;
import io.almezo.models.Product;
import io.almezo.models.ProductList;

import java.util.ArrayList;

/**
 * A shop's products to order from; 下单 opens the order form.
 */
public class OrderProductsFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = "OrderProductsFragment";
    public static final String ARG_IN_CHAT = "InChat";
    private String mShopID;
    /**
     * Shared with the adapter, which was built on this very list; changes here show after
     * notifyDataSetChanged.
     */
    private ArrayList<Product> mProducts = new ArrayList<Product>();
    private OrderProductsAdapter mAdapter;
    /**
     * Set before each request and cleared in both callbacks, so a failed request does not block
     * later loads.
     */
    private boolean mIsLoading = false;
    /**
     * Zero until the first reply, which keeps the scroll check from loading more before any page
     * has arrived.
     */
    private int mTotal = 0;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private LinearLayoutManager mLayoutManager;

    public static OrderProductsFragment newInstance(String shopID, String inChat) {
        OrderProductsFragment fragment = new OrderProductsFragment();
        Bundle args = new Bundle();
        args.putString(OrderFragment.ARG_SHOP_ID, shopID);
        args.putString(ARG_IN_CHAT, inChat);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getTitle() {
        return "商品列表";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mShopID = getArguments().getString(OrderFragment.ARG_SHOP_ID);
        mAdapter = new OrderProductsAdapter(getActivity(), mProducts);
        // The first load starts before any view exists, so its reply can arrive while
        // mSwipeRefreshLayout is still null; both callbacks check for that.
        getData(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_order_products, container, false);
        rootView.findViewById(R.id.order_btn).setOnClickListener(this);
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getData(true);
            }
        });
        RecyclerView list = (RecyclerView) rootView.findViewById(R.id.product_list);
        mLayoutManager = new LinearLayoutManager(getActivity());
        list.setLayoutManager(mLayoutManager);
        list.setAdapter(mAdapter);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Loads the next page once the last visible row is within two of the end and fewer
                // than mTotal items are held; for example with 20 loaded and a total of 45,
                // reaching position 18 asks for offset 20, while with 45 of 45 nothing more is
                // asked.
                if (mLayoutManager.findLastVisibleItemPosition() >= mProducts.size() - 2 && mProducts.size() < mTotal) {
                    getData(false);
                }
            }
        });
        return rootView;
    }

    private void getData(final boolean forceRefresh) {
        // A call made while a request is running is dropped, not queued, so a refresh started
        // during a page load is ignored.
        if (mIsLoading)
            return;
        mIsLoading = true;
        // A refresh asks from offset 0; otherwise the current size is the offset, so each page
        // continues where the list ends.
        AlmezoVolleyClient.with(getContext()).getShopProducts(mShopID, forceRefresh ? 0 : mProducts.size(), new AlmezoApiHandler<ProductList>() {
            @Override
            public void onSuccess(int statusCode, ProductList response) {
                mIsLoading = false;
                // The list is cleared only when the refresh reply arrives, so the old rows stay
                // visible while the request runs.
                if (forceRefresh) {
                    mProducts.clear();
                }
                // The server's total replaces the old one on every reply and bounds further loads
                // from scrolling.
                mTotal = response.total;
                mProducts.addAll(response.items);
                mAdapter.notifyDataSetChanged();
                if (mSwipeRefreshLayout != null) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onFailure(int statusCode, String response) {
                mIsLoading = false;
                if (mSwipeRefreshLayout != null) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
                showNetworkToast();
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.order_btn) {
            // The shop ID is put under the same key this fragment uses for its own arguments and
            // sent with an action-only intent.
            Intent intent = new Intent("io.almezo.search.order");
            intent.putExtra(OrderFragment.ARG_SHOP_ID, mShopID);
            startIntent(intent);
        }
    }
}
