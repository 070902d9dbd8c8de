/*
 * Shows one member's orders at a shop, with the total amount and the remaining balance, in a list
 * that refreshes on swipe and loads further pages on scroll. Refresh loads from offset 0 and
 * replaces the rows. Load-more uses the current row count as its offset and appends rows.
 * mIsLoadingMore and mNoMoreItems decide when the scroll listener may ask for more. The add dialog
 * sends the amount from the last refresh plus the entered value. On success the data is refreshed,
 * which updates that stored amount. A shared TextWatcher keeps the dialog's input to two decimal
 * places.
 */
package io.almezo.manage;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.BaseFragment;
import io.almezo.common.DividerItemDecoration;
import io.almezo.common.ItemClickListener;
import io.almezo.manage.adapter.ExpenseListAdapter;
import io.almezo.models.ExpenseRecord;
import io.almezo.models.Order;
import io.almezo.models.Result;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class ManageVipExpenseFragment extends BaseFragment implements ItemClickListener,View.OnClickListener{
    public static final String TAG = "ManageVipExpenseFragment";
    /**
     * Both read from the arguments in onCreateView and sent with every request for this member's
     * records.
     */
    private String ShopID;
    private String UserName;
    private View ActionAdd;
    private ArrayList<Order> mList;
    private TextWatcher mTextWatcher;
    /**
     * Formats with at least one integer digit and one or two decimals: 3 becomes "3.0", 12.5
     * becomes "12.5" and 0.256 becomes "0.26".
     */
    private DecimalFormat priceFormat = new DecimalFormat("##0.0#");
    private TextView ExpenseAmountTv,RemainTv;
    /**
     * Total from the last successful refresh; the add dialog sends this value plus the entered
     * amount as the new total.
     */
    private double CurrentUserAmount;
    /**
     * Set by the scroll listener before a load-more request and cleared in both callbacks, so only
     * one such request runs at a time.
     */
    private boolean mIsLoadingMore = false;
    /**
     * Set when a page comes back short or empty, and cleared only by a refresh.
     */
    private boolean mNoMoreItems = false;
    private LinearLayoutManager mLayoutManager;
    private RecyclerView mRecyclerView;
    private ExpenseListAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    public static ManageVipExpenseFragment newInstance(String ShopID, String UserName) {
        ManageVipExpenseFragment f = new ManageVipExpenseFragment();
        Bundle b = new Bundle();
        b.putString("ShopID", ShopID);
        b.putString("UserName", UserName);
        f.setArguments(b);
        return f;
    }

    public String getTitle() {
        return "会员消费";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mList = new ArrayList<>();
        // One watcher is created here and attached to the price field of each add dialog that is
        // opened.
        mTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String temp = s.toString();
                int posDot = temp.indexOf(".");
                // Only acts when the dot is not the first character, so ".123" is left unchanged.
                if (posDot > 0) {
                    if (temp.length() - posDot - 1 > 2) {
                        // Removes the third decimal digit: for "12.345" the dot is at 2 and 3
                        // digits follow, so the character at index 5 goes and "12.34" remains.
                        // Editing s calls this method again, so longer pasted decimals are cut one
                        // digit per call.
                        s.delete(posDot + 3, posDot + 4);
                    }
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_manage_vip_expense, container, false);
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
        RemainTv = (TextView) view.findViewById(R.id.remain_tv);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        ActionAdd = view.findViewById(R.id.action_add);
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
                // Loads more once the last visible row is within two of the end. With 10 rows,
                // reaching row 8 triggers it. mIsLoadingMore blocks repeat requests from further
                // scroll events and is reset when LoadMoreFromApi's request returns.
                int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
                int totalItemCount = mLayoutManager.getItemCount();
                Log.v(TAG, "Scroll " + lastVisibleItem + "/" + totalItemCount);

                if (lastVisibleItem >= totalItemCount - 2) {
                    if (!mIsLoadingMore && !mNoMoreItems) {
                        mIsLoadingMore = true;
                        LoadMoreFromApi();
                    }
                }
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                DoRefesh();
            }
        });
        ActionAdd.setOnClickListener(this);
    }

    private void DoRefesh() {
        // Resets the end-of-data flag so that scrolling can page again after a reload;
        // mIsLoadingMore is left as it is.
        mNoMoreItems = false;
        mSwipeRefreshLayout.setRefreshing(true);
        AlmezoVolleyClient.with(this).getExpenseRecord(ShopID,UserName, 0 , new AlmezoApiHandler<ExpenseRecord>() {
            @Override
            public void onSuccess(int statusCode, ExpenseRecord response) {
                mSwipeRefreshLayout.setRefreshing(false);
                CurrentUserAmount = response.amount;
                ExpenseAmountTv.setText(priceFormat.format(response.amount) + " 元");
                RemainTv.setText(priceFormat.format(response.remain) + " 元");
                mList.clear();
                if (response.orders.size()!=0) {
                    mList.addAll(response.orders);
                }
                mAdapter.notifyDataSetChanged();
                // A first page with fewer than 10 orders counts as the whole list, so the scroll
                // listener stops asking for more.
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
        // The number of rows already loaded is the offset, so after 10 rows the next request
        // starts at 10.
        AlmezoVolleyClient.with(this).getExpenseRecord(ShopID,UserName, mList.size() , new AlmezoApiHandler<ExpenseRecord>() {
            @Override
            public void onSuccess(int statusCode, ExpenseRecord response) {
                mIsLoadingMore = false;
                int currentCount = mList.size();
                if (response.orders.size() == 0) {
                    // Only an empty page ends paging here; a short non-empty page is appended, and
                    // the next scroll fetches the empty one.
                    mNoMoreItems = true;
                } else {
                    for (int i = 0; i<response.orders.size(); i++){
                        Order order = response.orders.get(i);
                        mList.add(order);
                        // Each row is announced at its own index: with 10 rows already present and
                        // 5 new, positions 10 to 14 are inserted.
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

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(View view, int position) {

    }

    @Override
    public void onClick(View v) {
        // Compares against the add view's own ID, since this fragment registers itself only on
        // that view.
        if (v.getId()==ActionAdd.getId()) {
            final AppCompatDialog mDialog = new AppCompatDialog(getActivity());
            mDialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            mDialog.setContentView(R.layout.dialog_add_amount);
            mDialog.setCancelable(true);
            mDialog.show();
            final View confirm = mDialog.findViewById(R.id.confirm_btn);
            final View cancel = mDialog.findViewById(R.id.cancel_btn);
            final EditText Price = (EditText) mDialog.findViewById(R.id.price_et);

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId()==cancel.getId()){
                        mDialog.dismiss();
                    }

                    if (v.getId()==confirm.getId()){
                        String numStr = Price.getText().toString();
                        // An empty field closes the dialog without sending anything.
                        if (numStr.isEmpty()) {
                            mDialog.dismiss();
                        } else {
                            // A lone dot is caught here because Double.parseDouble throws on it.
                            if (numStr.equals(".")) {
                                Toast.makeText(getActivity(), "请输入正确数字", Toast.LENGTH_SHORT).show();
                            } else {
                                double num = Double.parseDouble(numStr);
                                if (num > 0) {
                                    // Sends the new total, not the increment: with 50.0 stored and
                                    // 20.5 entered, the request carries 70.5.
                                    AlmezoVolleyClient.with(getContext()).addUserAmount(ShopID, UserName, CurrentUserAmount + num, new AlmezoApiHandler<Result>() {
                                        @Override
                                        public void onSuccess(int statusCode, Result response) {
                                            if (getActivity() != null) {
                                                Toast.makeText(getActivity(), "操作成功", Toast.LENGTH_SHORT).show();
                                                // The dialog closes only on success while attached;
                                                // after a failure it stays open with the entered
                                                // value so the user can retry.
                                                mDialog.dismiss();
                                            }
                                            // Refreshing reloads CurrentUserAmount, so the next
                                            // addition builds on the total the server now returns.
                                            DoRefesh();
                                        }
                                        @Override
                                        public void onFailure(int statusCode, String response) {
                                            if (getActivity() != null) Toast.makeText(getActivity(), "操作失败，请重试", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                } else {
                                    // Zero or a negative value closes the dialog without a
                                    // request.
                                    mDialog.dismiss();
                                }
                            }
                        }
                    }

                }
            };
            Price.addTextChangedListener(mTextWatcher);
            confirm.setOnClickListener(listener);
            cancel.setOnClickListener(listener);
        }
    }
}
