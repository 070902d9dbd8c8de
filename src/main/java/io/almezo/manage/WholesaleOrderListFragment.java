/*
 * Lists orders for the product ID passed in, loading pages by offset as the user scrolls near the
 * end. It starts over on swipe-to-refresh and on every resume. getData is the single loader:
 * mIsLoadingMore allows one request at a time, and mNoMoreItems stops scroll paging after an empty
 * page. Orders is made in the constructor and handed to the adapter in onCreate, so the callbacks
 * change it in place and then notify. A click on an order's contact control becomes an intent that
 * carries that order's shop telephone.
 */
package io.almezo.manage;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.BaseFragment;
import io.almezo.common.ItemClickListener;
import io.almezo.manage.adapter.WholesaleOrderListAdapter;
import io.almezo.models.Order;
import io.almezo.models.OrderList;

import java.util.ArrayList;

public class WholesaleOrderListFragment extends BaseFragment implements ItemClickListener {
    public final static String TAG = "WholesaleOrderListFragment";

    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private WholesaleOrderListAdapter mAdapter;

    private boolean mIsLoadingMore = false;
    private boolean mNoMoreItems = false;

    /**
     * Shared with WholesaleOrderListAdapter. Only the request callbacks add to it or clear it.
     */
    private ArrayList<Order> Orders;
    private String mProductID;
    private String mOrderID;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    public String getTitle() {
        return "我的订单";
    }

    public static WholesaleOrderListFragment newInstance(String productID) {
        WholesaleOrderListFragment fragment = new WholesaleOrderListFragment();
        Bundle args = new Bundle();
        args.putString("ProductID", productID);
        fragment.setArguments(args);
        return fragment;
    }

    public WholesaleOrderListFragment() {
        Orders = new ArrayList<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mProductID = getArguments().getString("ProductID");

        mAdapter = new WholesaleOrderListAdapter(getActivity(), Orders);
        // The first fetch starts before any view exists. The getData(true) call in onResume is
        // skipped if this one is still running.
        getData(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        getData(true);
    }

    /**
     * 根据产品ID获取订单列表
     */
    private void getData(final boolean forceRefresh) {
        // While a request is out, both refreshes and page loads are ignored; a swipe made then
        // gets no answer of its own.
        if (!mIsLoadingMore) {
            if (forceRefresh) {
                mNoMoreItems = false;
            }

            mIsLoadingMore = true;
            // A page load continues from the current size, for example 15 held gives start 15; a
            // refresh asks from 0.
            int start = Orders.size();
            if (forceRefresh) {
                start = 0;
            }

            AlmezoVolleyClient.with(getContext()).getOrderListByProduct(mProductID, start, new AlmezoApiHandler<OrderList>() {

                @Override
                public void onSuccess(int statusCode, OrderList response) {
                    mIsLoadingMore = false;
                    // The list is cleared only when the answer arrives, so the old rows stay
                    // visible while a refresh is running.
                    if (forceRefresh) {
                        Orders.clear();
                    }
                    // An empty page leaves the list unchanged and ends the paging.
                    mNoMoreItems = response == null || response.items.size() == 0;
                    if (response != null) {
                        if (response.items.size() != 0) {
                            Orders.addAll(response.items);
                        }
                    }
                    // Stops the swipe spinner whether the request came from a swipe, a resume or
                    // scrolling.
                    mSwipeRefreshLayout.setRefreshing(false);
                    mAdapter.notifyDataSetChanged();
                }


                @Override
                public void onFailure(int statusCode, String response) {
                    // Clearing the flag on failure lets a later scroll or swipe try again; the
                    // list is kept as it was.
                    mIsLoadingMore = false;
                    mSwipeRefreshLayout.setRefreshing(false);
                    showNetworkToast();
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_order_list, container, false);
        bindViews(rootView);
        attachListeners();
        return rootView;
    }

    private void bindViews(View mRootLayout) {
        mRecyclerView = (RecyclerView) mRootLayout.findViewById(R.id.order_list);
        mSwipeRefreshLayout = (SwipeRefreshLayout) mRootLayout.findViewById(R.id.swipeRefreshLayout);
        setupViews();
    }

    private void setupViews() {
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);

        RecyclerView.ItemAnimator animator = new DefaultItemAnimator();
        mRecyclerView.setItemAnimator(animator);
    }

    private void attachListeners() {
        // Row clicks come back to onItemClick below with the clicked view and its position.
        mAdapter.setItemClickListener(this);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int visibleItemPosition = mLayoutManager.findLastVisibleItemPosition();
                int totalItems = mLayoutManager.getItemCount();
                // For example, with 10 rows, row 8 being visible asks for the next page, since 8
                // >= 10 - 2.
                if (visibleItemPosition >= totalItems - 2 && !mIsLoadingMore && !mNoMoreItems) {
                    getData(false);
                }
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getData(true);
            }
        });
    }

    @Override
    public void onItemClick(View view, int position) {
        // Clicks on any other view in the row are ignored.
        if (view.getId() == R.id.action_contact) {
            Order order = Orders.get(position);
            Intent intent = new Intent("io.almezo.manage.phone");
            intent.putExtra("Number", order.user.shop.telephone);
            startIntent(intent);
        }
    }
}
