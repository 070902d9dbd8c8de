/*
 * Shows one shop's pickup orders, filtered by a state string, in a paged list with
 * pull-to-refresh. onCreate reads the state argument, builds the adapter over the Orders list,
 * looks up the shop id and starts the first load. getData requests a page and either replaces or
 * appends to Orders, which the adapter reads directly. mIsLoadingMore and mNoMoreItems are shared
 * by getData and the scroll listener so that requests never overlap and paging stops after an
 * empty page. onItemClick has an empty body, so taps start no action.
 */
package io.almezo.order.delivery;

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
import io.almezo.common.AppState;
import io.almezo.common.BaseFragment;
import io.almezo.common.ItemClickListener;
import io.almezo.data.DataStore;
import io.almezo.models.Order;
import io.almezo.models.OrderList;
import io.almezo.order.R;

import java.util.ArrayList;

public class OrderSellerQmSendListFragment extends BaseFragment implements ItemClickListener {

    public static final String TAG = "OrderSellerQmSendListFragment";

    private OrderSellerQmSendListAdapter mAdapter;

    /**
     * Replaced in onCreate by the "State" argument and sent as the filter on every request.
     */
    private String CurrentState = "0";

    // 是否正在加载新项目
    private boolean mIsLoadingMore = false;
    // 是否已没有新项目可以加载
    private boolean mNoMoreItems = false;

    // 订单缓存
    private ArrayList<Order> Orders = new ArrayList<Order>();

    private SwipeRefreshLayout mSwipeRefreshLayout;

    private LinearLayoutManager mLayoutManager;
    private RecyclerView mRecyclerView;

    /**
     * Read once in onCreate from the stored user's shop.
     */
    private String mShopID;

    @Override
    public boolean isEmbedded() {
        return true;
    }

    /**
     * Puts the state under "State", the key onCreate reads; Android keeps the arguments when it
     * re-creates the fragment.
     */
    public static OrderSellerQmSendListFragment newInstance(String state) {
        OrderSellerQmSendListFragment fragment = new OrderSellerQmSendListFragment();
        Bundle args = new Bundle();
        args.putString("State", state);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the arguments that newInstance sets; without them getArguments() returns null and
        // this throws.
        CurrentState = getArguments().getString("State");
        // The adapter gets the Orders list itself, so later edits to Orders become visible after
        // notifyDataSetChanged.
        mAdapter = new OrderSellerQmSendListAdapter(getActivity(),Orders);

        // Requires a stored user for AppState.Username that has a shop.
        mShopID = DataStore.from(getActivity()).GetUser(AppState.Username).shop.apiId;

        getData(true);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void getData(final boolean forceRefresh) {
        // While a request is in flight, every call is dropped, including a pull-to-refresh.
        if (!mIsLoadingMore) {
            if (forceRefresh) {
                mNoMoreItems = false;
            }

            mIsLoadingMore = true;

            // The offset is the number of cached orders, for example 40 cached gives offset 40; a
            // refresh asks from 0.
            int offset = this.Orders.size();
            if (forceRefresh) {
                offset = 0;
            }

            AlmezoVolleyClient.with(getContext()).getShopOrderList(mShopID, CurrentState, offset, new AlmezoApiHandler<OrderList>() {
                @Override
                public void onSuccess(int statusCode, OrderList response) {
                    mIsLoadingMore = false;
                    // Clearing waits for the reply, so the previous rows stay visible during a
                    // refresh.
                    if (forceRefresh) {
                        Orders.clear();
                    }

                    // Any empty reply stops paging until the next forced refresh resets the flag.
                    mNoMoreItems = response == null || response.items.size() == 0;

                    // A null or empty page leaves the cache unchanged and ends the paging above.
                    if (response != null && response.items.size() != 0) {
                        Orders.addAll(response.items);
                    }

                    // Ends the spinner for both refresh and load-more.
                    mSwipeRefreshLayout.setRefreshing(false);
                    mAdapter.notifyDataSetChanged();
                }

                @Override
                public void onFailure(int statusCode, String response) {
                    // A failure keeps the cache and the end flag, so the same offset is retried on
                    // the next scroll or pull.
                    mIsLoadingMore = false;

                    mSwipeRefreshLayout.setRefreshing(false);
                    showNetworkToast();
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_order_list1, container, false);
        bindViews(rootView);
        // Runs after bindViews, which finds the views this method sets listeners on.
        attachListeners();

        return rootView;
    }

    private void bindViews(View rootView) {
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.order_all1);
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);

        setupViews();
    }

    private void setupViews() {
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);

        // 添加滑动提示动画
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    private void attachListeners() {
        mAdapter.setItemClickListener(this);

        // 添加加载更多监听
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // With 10 items, position 8 or later (zero-based) visible starts the next page.
                int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
                int totalItemCount = mLayoutManager.getItemCount();

                if (lastVisibleItem >= totalItemCount - 2) {
                    // The end flag is checked only here; getData itself rechecks only the loading
                    // flag.
                    if (!mIsLoadingMore && !mNoMoreItems) {
                        getData(false);
                    }
                }
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        // 添加刷新监听
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getData(true);
            }
        });

    }

    @Override
    public void onItemClick(View view, int position) {
    }
}
