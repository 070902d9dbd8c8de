/*
 * Shows one member's order history at a shop, with the total spent, and pages in orders as the
 * list is scrolled. The shop id and user name come from the argument bundle and go with every
 * getExpenseRecord call, along with an offset: 0 on refresh, or the count already held on
 * load-more. A refresh replaces the list and decides up front whether more pages may exist. A
 * load-more appends orders and announces each inserted row.
 */
package io.almezo.manage;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.BaseFragment;
import io.almezo.common.DividerItemDecoration;
import io.almezo.common.ItemClickListener;
import io.almezo.manage.adapter.ExpenseListAdapter;
import io.almezo.models.ExpenseRecord;
import io.almezo.models.Order;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class ManageExpenseFragment extends BaseFragment implements ItemClickListener {

    public static final String TAG = "ManageExpenseFragment";

    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private ExpenseListAdapter mAdapter;
    private ArrayList<Order> mList;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private boolean mIsLoadingMore = false;
    private boolean mNoMoreItems = false;
    private String ShopID;
    private String UserName;
    private TextView ExpenseAmountTv;
    /**
     * Prints at least one and at most two decimals: 3 becomes 3.0, 12.5 stays 12.5, and 7.456
     * becomes 7.46.
     */
    private DecimalFormat priceFormat = new DecimalFormat("##0.0#");


    public static ManageExpenseFragment newInstance(String shopID, String userName) {
        ManageExpenseFragment fragment = new ManageExpenseFragment();
        Bundle args = new Bundle();
        args.putString("ShopID", shopID);
        args.putString("UserName", userName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getTitle() {
        return "会员消费";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_manage_expense, container, false);
        // The arguments are read here, not in onCreate, so they are read again each time the view
        // is rebuilt.
        ShopID = getArguments().getString("ShopID");
        UserName = getArguments().getString("UserName");

        BindView(rootView);
        InitView();
        DoRefesh();
        return rootView;
    }

    private void BindView(View view) {
        mRecyclerView = (RecyclerView) view.findViewById(R.id.expense_list);
        ExpenseAmountTv = (TextView) view.findViewById(R.id.expense_amount_tv);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
    }

    private void InitView() {
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        mAdapter = new ExpenseListAdapter(getContext(), mList);
        mRecyclerView.setAdapter(mAdapter);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();

                int totalItemCount = mLayoutManager.getItemCount();

                Log.v(TAG, "Scroll " + lastVisibleItem + "/" + totalItemCount);
                // Fires when the last visible row is within two of the end: with 10 rows, index 8
                // qualifies.
                if (lastVisibleItem >= totalItemCount - 2 && !mIsLoadingMore && !mNoMoreItems) {
                    // Near the end of the list: load the next page
                    mIsLoadingMore = true;
                    LoadMoreFromApi();
                }

                super.onScrolled(recyclerView, dx, dy);
            }
        });
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        DoRefesh();
                    }
                });
    }

    private void DoRefesh() {
        // Paging is turned back on before the request. The handler can turn it off again for a
        // short or empty first page.
        mNoMoreItems = false;
        mSwipeRefreshLayout.setRefreshing(true);
        AlmezoVolleyClient.with(this).getExpenseRecord(ShopID, UserName, 0, new AlmezoApiHandler<ExpenseRecord>() {
            @Override
            public void onSuccess(int statusCode, ExpenseRecord response) {
                mSwipeRefreshLayout.setRefreshing(false);
                // A zero or negative total leaves the text view as it was, whether that text came
                // from the layout or an earlier refresh.
                if (response.amount > 0) {
                    ExpenseAmountTv.setText(priceFormat.format(response.amount) + " 元");
                }
                mList.clear();
                // An empty first page still clears the old rows and stops paging.
                if (response.orders.size() == 0) {
                    mAdapter.notifyDataSetChanged();
                    mNoMoreItems = true;
                    return;
                }
                mList.addAll(response.orders);
                mAdapter.notifyDataSetChanged();
                // A first page of fewer than 10 orders is treated as the whole record, so
                // scrolling asks for no more.
                if (response.orders.size() < 10) {
                    mNoMoreItems = true;
                }
            }

            @Override
            public void onFailure(int statusCode, String response) {
                mSwipeRefreshLayout.setRefreshing(false);
                showNetworkToast();
            }
        });
    }

    private void LoadMoreFromApi() {
        AlmezoVolleyClient.with(this).getExpenseRecord(ShopID, UserName, mList.size(), new AlmezoApiHandler<ExpenseRecord>() {
            @Override
            public void onSuccess(int statusCode, ExpenseRecord response) {
                mIsLoadingMore = false;
                // Captured before adding so that each insert gets its final index: with 10 held
                // and 3 new, rows 10, 11 and 12 are announced.
                int currentCount = mList.size();
                if (response.orders.size() == 0) {
                    mNoMoreItems = true;
                } else {
                    for (int i = 0; i < response.orders.size(); i++) {
                        Order order = response.orders.get(i);
                        mList.add(order);
                        mAdapter.notifyItemInserted(i + currentCount);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, String response) {
                mIsLoadingMore = false;
                showNetworkToast();
            }
        });
    }

    /**
     * Row taps are accepted but do nothing.
     */
    @Override
    public void onItemClick(View view, int position) {

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
