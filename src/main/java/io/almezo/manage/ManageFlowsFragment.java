/*
 * Fills mList with a shop's money flows of one type, page by page, through getShopFlows, and shows
 * them with FlowsAdapter. A load with offset 0 replaces the list; this is used for the first load
 * and for pull to refresh. Later loads use the current list size as the offset and append to it.
 * mIsLoadingMore and mNoMoreItems gate the scroll listener, so only one load-more request is
 * pending at a time and none is sent once the server's total is reached. Tapping a flow that has
 * an order sends an intent whose action depends on that order's status.
 */
package io.almezo.manage;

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
import io.almezo.common.ItemClickListener;
import io.almezo.manage.viewholder.FlowsViewHolder;
import io.almezo.models.Flows;
import io.almezo.models.FlowsList;

import java.util.ArrayList;

/**
 * 流水明细: the shop's money flows of one type, paged; a flow with an order opens that order.
 */
public class ManageFlowsFragment extends BaseFragment implements ItemClickListener {

    private static final String ARG_SHOP_ID = "ShopID";
    /**
     * The type arrives as a string and is parsed to an int in onCreate.
     */
    private static final String ARG_TYPE = "Type";

    private String mShopID;
    private int mType;
    private ArrayList<Flows> mList = new ArrayList<>();
    private FlowsAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * True from the moment a first-page or load-more request is sent until its reply arrives,
     * whether it succeeds or fails.
     */
    private boolean mIsLoadingMore = false;
    /**
     * Set from each successful reply. It stops the scroll listener from asking for further pages.
     */
    private boolean mNoMoreItems = false;

    public static ManageFlowsFragment newInstance(String shopID, String type) {
        ManageFlowsFragment fragment = new ManageFlowsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SHOP_ID, shopID);
        args.putString(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getTitle() {
        return "流水明细";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mShopID = getArguments().getString(ARG_SHOP_ID);
        try {
            // A missing or non-numeric type makes parseInt throw NumberFormatException, and the
            // type then falls back to 0.
            mType = Integer.parseInt(getArguments().getString(ARG_TYPE));
        } catch (NumberFormatException e) {
            mType = 0;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_manage_flows, container, false);
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.flows_list);
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        mAdapter = new FlowsAdapter();
        mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(mAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Fires when one of the last two rows is visible. With 20 rows, a last visible
                // position of 18 meets 18 >= 18 and loads from offset 20.
                if (mLayoutManager.findLastVisibleItemPosition() >= mLayoutManager.getItemCount() - 2
                        && !mIsLoadingMore && !mNoMoreItems) {
                    // The flag is raised before the request goes out, so the scroll events that
                    // follow do not send the same page again.
                    mIsLoadingMore = true;
                    loadFlows(mList.size());
                }
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh starts from offset 0 and, on success, replaces whatever pages were
                // loaded.
                loadFlows(0);
            }
        });
        // The flag is raised for the first load too, so scrolling while it is pending starts no
        // second request.
        mIsLoadingMore = true;
        loadFlows(0);
        return rootView;
    }

    private void loadFlows(final int offset) {
        AlmezoVolleyClient.with(this).getShopFlows(mShopID, mType, offset, 0, new AlmezoApiHandler<FlowsList>() {
            @Override
            public void onSuccess(int statusCode, FlowsList response) {
                mSwipeRefreshLayout.setRefreshing(false);
                mIsLoadingMore = false;
                // The list is cleared only when the new first page arrives, so a failed refresh
                // keeps the rows already shown.
                if (offset == 0) {
                    mList.clear();
                }
                if (response.items != null) {
                    mList.addAll(response.items);
                }
                // Paging stops on an empty or null page, or when the list reaches the server
                // total. With a total of 45, pages of 20, 20 and 5 give 45 rows and stop.
                mNoMoreItems = response.items == null || response.items.size() == 0
                        || mList.size() >= response.total;
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int statusCode, String response) {
                mSwipeRefreshLayout.setRefreshing(false);
                // Clearing the flag on failure lets the next scroll retry the same offset, because
                // mList.size() has not changed.
                mIsLoadingMore = false;
                showNetworkToast();
            }
        });
    }

    @Override
    public void onItemClick(View view, int position) {
        // position is checked against negative values because a holder that is no longer laid out
        // can report -1.
        if (view.getId() == R.id.flows_item && position >= 0) {
            Flows flows = mList.get(position);
            if (flows.order != null) {
                // Only the status "Review" picks ACTION_ORDER_REVIEWED. Any other status, null
                // included, picks ACTION_ORDER_CONFIRMED.
                String action = "Review".equals(flows.order.status)
                        ? ManageFragment.ACTION_ORDER_REVIEWED : ManageFragment.ACTION_ORDER_CONFIRMED;
                Intent intent = new Intent(action);
                intent.putExtra("OrderID", flows.order.apiID);
                startIntent(intent);
            }
        }
    }

    private class FlowsAdapter extends RecyclerView.Adapter<FlowsViewHolder> {

        @Override
        public FlowsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_flows, parent, false);
            // Each holder gets the fragment as its click listener, and row taps come back to
            // onItemClick.
            return new FlowsViewHolder(view, ManageFlowsFragment.this);
        }

        @Override
        public void onBindViewHolder(FlowsViewHolder holder, int position) {
            holder.bind(mList.get(position));
        }

        @Override
        public int getItemCount() {
            return mList.size();
        }
    }
}
