/*
 * Shows products matching a query near AppState.Lat and AppState.Lng, one page at a time.
 * search(true) loads from offset 0. Scrolling near the end calls search(false) with the current
 * list size as the offset. mIsLoadingMore and mNoMoreItems gate that scroll trigger. The search
 * button takes a new query, saves it into the arguments, clears the list and starts again from the
 * first page.
 */
package io.almezo.search;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.AppState;
import io.almezo.common.BaseFragment;
import io.almezo.common.ItemClickListener;
import io.almezo.manage.adapter.ShopDetailAllAdapter;
import io.almezo.models.Product;
import io.almezo.models.ProductList;
import io.almezo.qianmowholesaleandroid.R;

import java.util.ArrayList;

/**
 * 搜索: products matching the query near the user, paged. An empty query searches nothing.
 */
public class SearchResultFragment extends BaseFragment implements ItemClickListener, View.OnClickListener {
    public static final String TAG = "SearchResultFragment";
    public static final String ARG_QUERY = "QueryString";

    private String mQuery;
    private EditText mSearchEt;
    private ArrayList<Product> mList = new ArrayList<>();
    private ShopDetailAllAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    /**
     * True while a request is in flight, so a burst of scroll events sends only one page request.
     */
    private boolean mIsLoadingMore = false;
    /**
     * Set once the items held plus the latest page reach the server's total; it stops further page
     * requests.
     */
    private boolean mNoMoreItems = false;

    public static SearchResultFragment newInstance(String query) {
        SearchResultFragment fragment = new SearchResultFragment();
        Bundle args = new Bundle();
        args.putString(ARG_QUERY, query);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getTitle() {
        return "搜索";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mQuery = getArguments().getString(ARG_QUERY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search_result, container, false);
        mSearchEt = (EditText) rootView.findViewById(R.id.search_et);
        // The query comes from the arguments, where onClick also stores each new query, so a
        // recreated fragment keeps the latest one.
        mSearchEt.setText(mQuery);
        rootView.findViewById(R.id.search_btn).setOnClickListener(this);

        RecyclerView list = (RecyclerView) rootView.findViewById(R.id.result_list);
        mLayoutManager = new LinearLayoutManager(getActivity());
        list.setLayoutManager(mLayoutManager);
        mAdapter = new ShopDetailAllAdapter(getActivity(), mList);
        mAdapter.setItemClickListener(this);
        list.setAdapter(mAdapter);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Fires when the last visible position reaches the second-to-last item: with 20
                // items loaded, showing position 18 or 19 triggers the next page.
                if (mLayoutManager.findLastVisibleItemPosition() >= mLayoutManager.getItemCount() - 2
                        && !mIsLoadingMore && !mNoMoreItems) {
                    search(false);
                }
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        // The first page is requested at creation. A view rebuilt later requests it again.
        search(true);
        return rootView;
    }

    private void search(final boolean refresh) {
        // An empty or null query returns before mIsLoadingMore is set, so no request goes out and
        // scrolling stays free.
        if (TextUtils.isEmpty(mQuery)) return;
        mIsLoadingMore = true;
        // Captured so the reply can be compared with the query that is current when it arrives.
        final String query = mQuery;
        // Offset 0 on refresh, otherwise the count already held: with 20 loaded, the next page
        // starts at 20.
        AlmezoVolleyClient.with(this).searchProducts(query, AppState.Lat, AppState.Lng, refresh ? 0 : mList.size(), new AlmezoApiHandler<ProductList>() {
            @Override
            public void onSuccess(int statusCode, ProductList response) {
                // An answer to an earlier query is dropped.
                if (!query.equals(mQuery)) return;
                mIsLoadingMore = false;
                if (refresh) mList.clear();
                // Computed before addAll: with 20 held, a page count of 20 and a total of 40, 40
                // >= 40 ends paging. On refresh the list was just cleared, so only the page count
                // is compared.
                mNoMoreItems = mList.size() + response.count >= response.total;
                mList.addAll(response.items);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int statusCode, String response) {
                // Clearing the flag lets the next scroll retry the same offset.
                mIsLoadingMore = false;
                showNetworkToast();
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.search_btn) {
            mQuery = mSearchEt.getText().toString().trim();
            getArguments().putString(ARG_QUERY, mQuery);
            // Old results vanish at once rather than when the reply comes. Paging is re-enabled
            // for the new query.
            mList.clear();
            mAdapter.notifyDataSetChanged();
            mNoMoreItems = false;
            search(true);
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // The position is checked against mList before indexing it.
        if (view.getId() == R.id.all_product_item && position >= 0 && position < mList.size()) {
            Intent intent = new Intent("io.almezo.search.product");
            intent.putExtra("ProductID", mList.get(position).apiID);
            startIntent(intent);
        }
    }
}
