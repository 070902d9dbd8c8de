/*
 * Shows one shop's orders, filtered by a state string, in a paged list with pull-to-refresh, and
 * turns taps into intents. onCreate reads the state argument, builds the adapter over the Orders
 * list, looks up the shop id and starts the first load. getData fetches a page starting at an
 * offset and either replaces or appends to Orders. The adapter holds that same list, so each
 * change shows once notifyDataSetChanged runs. mIsLoadingMore and mNoMoreItems are shared by
 * getData and the scroll listener so that requests never overlap and paging stops after an empty
 * page.
 */
package io.almezo.order.delivery;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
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

/**
 * Implements ItemClickListener so the adapter can hand taps on the contact view and on the row
 * back to onItemClick.
 */
public class OrderSellerListFragment extends BaseFragment implements ItemClickListener {

    public static final String TAG = "OrderSellerListFragment";

    /**
     * Built in onCreate over the Orders list itself, so clearing or appending to Orders changes
     * what the adapter shows.
     */
    private OrderSellerListNewAdapter mAdapter;

    /**
     * Replaced in onCreate by the "State" argument and passed unchanged to getShopOrderList as the
     * filter.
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
     * Taken once in onCreate from the stored user's shop and sent with every page request.
     */
    private String mShopID;

    @Override
    public boolean isEmbedded() {
        return true;
    }

    /**
     * Puts the state in the arguments bundle under "State", the key onCreate reads; Android keeps
     * the arguments when it re-creates the fragment.
     */
    public static OrderSellerListFragment newInstance(String state) {
        OrderSellerListFragment fragment = new OrderSellerListFragment();
        Bundle args = new Bundle();
        args.putString("State", state);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the arguments that newInstance sets; a fragment built without them throws here
        // because getArguments() returns null.
        CurrentState = getArguments().getString("State");
        mAdapter = new OrderSellerListNewAdapter(getActivity(),Orders);

        // Requires a stored user for AppState.Username that has a shop; a null anywhere in this
        // chain throws.
        mShopID = DataStore.from(getActivity()).GetUser(AppState.Username).shop.apiId;

        // The first load is forced, so it asks for offset 0.
        getData(true);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void getData(final boolean forceRefresh) {
        // While a request is in flight, every call is dropped, including a forced refresh.
        if (!mIsLoadingMore) {
            if (forceRefresh) {
                // A refresh clears the end-of-list flag so that scrolling can page again
                // afterwards.
                mNoMoreItems = false;
            }

            mIsLoadingMore = true;

            // The offset is the number of cached orders: with 20 cached, the next page starts at
            // 20; a refresh asks from 0.
            int offset = this.Orders.size();
            if (forceRefresh) {
                offset = 0;
            }

            AlmezoVolleyClient.with(getContext()).getShopOrderList(mShopID, CurrentState, offset, new AlmezoApiHandler<OrderList>() {
                @Override
                public void onSuccess(int statusCode, OrderList response) {
                    mIsLoadingMore = false;
                    // The cache is cleared only when the reply arrives, so the old rows stay on
                    // screen until then.
                    if (forceRefresh) {
                        Orders.clear();
                    }

                    // Any empty reply ends paging, a refreshed one included; only the next refresh
                    // clears the flag.
                    mNoMoreItems = response == null || response.items.size() == 0;

                    // A null or empty page leaves the cache as it was and ends the paging above.
                    if (response != null && response.items.size() != 0) {
                        Orders.addAll(response.items);
                    }

                    // Stops the refresh spinner on both the refresh path and the load-more path.
                    mSwipeRefreshLayout.setRefreshing(false);
                    mAdapter.notifyDataSetChanged();
                }

                @Override
                public void onFailure(int statusCode, String response) {
                    // A failure leaves Orders and mNoMoreItems as they were, so a later scroll or
                    // pull retries from the same offset.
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
        // Runs after bindViews because the listeners are set on the views that bindViews looks up.
        attachListeners();

        return rootView;
    }

    private void bindViews(View rootView) {
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.order_all1);
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);

        // Called only once both views are found, since setup uses mRecyclerView.
        setupViews();
    }

    private void setupViews() {
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        // The adapter already exists because onCreate runs before onCreateView.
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
                // Positions are zero-based. With 20 items the threshold is 18, so load-more starts
                // once position 18, the second-to-last item, is visible.
                int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
                int totalItemCount = mLayoutManager.getItemCount();

                if (lastVisibleItem >= totalItemCount - 2) {
                    // mNoMoreItems is checked only here, so a forced refresh can still load after
                    // the end has been reached.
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
        // A tap on the contact view sends the buyer's phone under "Phone"; it does nothing if
        // there is no user or the phone number is empty.
        if (view.getId() == R.id.commodity_details_tv) {            //电话联系点击事件
            // The position comes from the holder's getAdapterPosition and indexes the same Orders
            // list that the adapter shows.
            Order order = this.Orders.get(position);
            if (order.user != null) {
                if (!TextUtils.isEmpty(order.user.telephone)) {
                    Intent intent = new Intent("io.almezo.order.phone");
                    intent.putExtra("Phone", order.user.telephone);
                    startIntent(intent);
                }
            }
        }
        // A tap on the row picks one intent action by exact status string and passes apiID as
        // "OrderID"; any status not listed here starts nothing.
        if (view.getId() == R.id.new_order_item) {
            //订单列表点击事件
            Order order = this.Orders.get(position);
            if (order.status.equals("Create")) {
                Intent intent = new Intent("io.almezo.order.seller.created");
                intent.putExtra("OrderID", order.apiID);
                startIntent(intent);
            }
            if (order.status.equals("Pay")) {
                Intent intent = new Intent("io.almezo.order.seller.paid");
                intent.putExtra("OrderID", order.apiID);
                startIntent(intent);
            }
            if (order.status.equals("Ship")) {
                Intent intent = new Intent("io.almezo.order.seller.shipped");
                intent.putExtra("OrderID", order.apiID);
                startIntent(intent);
            }
            if (order.status.equals("Confirm")) {
                Intent intent = new Intent("io.almezo.order.seller.confirmed");
                intent.putExtra("OrderID", order.apiID);
                startIntent(intent);
            }
            if (order.status.equals("Review")) {
                Intent intent = new Intent("io.almezo.order.seller.reviewed");
                intent.putExtra("OrderID", order.apiID);
                startIntent(intent);
            }
            if (order.status.equals("Cancel")) {
                Intent intent = new Intent("io.almezo.order.seller.canceled");
                intent.putExtra("OrderID", order.apiID);
                startIntent(intent);
            }
            if (order.status.equals("Refunding")) {
                Intent intent = new Intent("io.almezo.order.seller.refunding");
                intent.putExtra("OrderID", order.apiID);
                startIntent(intent);
            }
            if (order.status.equals("RefundApplication")) {
                Intent intent = new Intent("io.almezo.order.seller.refundApplication");
                intent.putExtra("OrderID", order.apiID);
                startIntent(intent);
            }
            if (order.status.equals("RefundFinish")) {
                Intent intent = new Intent("io.almezo.order.seller.refundFinished");
                intent.putExtra("OrderID", order.apiID);
                startIntent(intent);
            }
        }
    }
}
