/*
 * Pages through server search results for one fixed query into a single growing list. load asks
 * for the next page, starting at the current list size. The scroll listener calls it near the end
 * while fewer items are held than the reported total. Pull-to-refresh empties the list and starts
 * again from offset 0. A row tap reports the SKU to the listener and pops the screen.
 */
package io.almezo.shelf;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.BaseFragment;
import io.almezo.models.Sku;
import io.almezo.models.SkuList;
import io.almezo.shelf.search.SkuSearchListener;

/**
 * SKUs matching a query, paged; a tap hands the SKU to the listener and goes back.
 */
public class SkuSearchFragment extends BaseFragment {
    private static final String ARG_QUERY = "Query";

    /**
     * Set from the arguments and never changed, so each instance searches one query.
     */
    private String mQuery;
    private SkuSearchListener mSearchListener;
    private ArrayList<Sku> mList = new ArrayList<>();
    /**
     * Total reported by the last successful page; it is 0 before any answer, which keeps the
     * scroll listener from loading.
     */
    private int mTotal;
    /**
     * Keeps the scroll listener from starting a second request while one is pending; both
     * callbacks clear it, so a failed page can be retried by scrolling again.
     */
    private boolean mLoading;
    private SkuAdapter mAdapter;
    private SwipeRefreshLayout mRefreshLayout;

    public static SkuSearchFragment newInstance(String query) {
        SkuSearchFragment fragment = new SkuSearchFragment();
        Bundle args = new Bundle();
        args.putString(ARG_QUERY, query);
        fragment.setArguments(args);
        return fragment;
    }

    public void setSearchListener(SkuSearchListener listener) {
        mSearchListener = listener;
    }

    @Override
    public String getTitle() {
        return "搜索商品";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mQuery = getArguments().getString(ARG_QUERY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sku_search, container, false);
        mRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        final RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.sku_list);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        mAdapter = new SkuAdapter();
        recyclerView.setAdapter(mAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                // Example: with 20 items held out of 45 and the last visible position at 18 or
                // more (size minus 2), the page at offset 20 is requested.
                if (!mLoading && mList.size() < mTotal
                        && layoutManager.findLastVisibleItemPosition() >= mList.size() - 2) {
                    load();
                }
            }
        });
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reset to empty with a zero total so the next load starts at offset 0 and the old
                // rows are dropped.
                mList.clear();
                mTotal = 0;
                load();
            }
        });
        // Skipped when the instance already holds results, so a recreated view keeps them without
        // a new request.
        if (mList.isEmpty()) {
            load();
        }
        return rootView;
    }

    private void load() {
        mLoading = true;
        // mList.size() is the offset, so the next page starts right after the rows already held.
        AlmezoVolleyClient.with(this).searchSku(mQuery, mList.size(), new AlmezoApiHandler<SkuList>() {
            @Override
            public void onSuccess(int statusCode, SkuList response) {
                mLoading = false;
                // Stops the refresh spinner whichever path started this load.
                mRefreshLayout.setRefreshing(false);
                if (response != null && response.items != null) {
                    // Appended rather than replaced, so pages accumulate; the total is updated
                    // only from a non-null answer.
                    mList.addAll(response.items);
                    mTotal = response.total;
                }
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int statusCode, String response) {
                mLoading = false;
                mRefreshLayout.setRefreshing(false);
                showNetworkToast();
            }
        });
    }

    private class SkuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_shelf_sku, parent, false);
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final Sku sku = mList.get(position);
            ((TextView) holder.itemView.findViewById(R.id.sku_name)).setText(sku.name);
            ((TextView) holder.itemView.findViewById(R.id.sku_upc)).setText(sku.upc);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mSearchListener != null) {
                        mSearchListener.onSkuSelected(sku);
                    }
                    // Pops back even when no listener is set.
                    getFragmentManager().popBackStack();
                }
            });
        }

        @Override
        public int getItemCount() {
            return mList.size();
        }
    }
}
