/*
 * A paged list of a shop's group-buy products for one state, with a tap menu of actions for each
 * item. The state and shop come from the arguments. getData fetches a page and either replaces
 * mList (forced, from offset 0) or appends to it (from offset mList.size()). The adapter shows the
 * same mList, so each change ends with notifyDataSetChanged. Pull-to-refresh and onResume force a
 * reload, and scrolling near the end loads the next page. mIsLoadingMore keeps only one fetch in
 * flight, and mNoMoreItems stops paging once the server's total is reached.
 */
package io.almezo.manage;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.AppState;
import io.almezo.common.BaseFragment;
import io.almezo.common.DividerItemDecoration;
import io.almezo.common.ItemClickListener;
import io.almezo.common.KeyboardUtil;
import io.almezo.manage.adapter.GroupProductListAdapter;
import io.almezo.models.Product;
import io.almezo.models.ProductList;

import java.util.ArrayList;

/**
 * Acts as the adapter's item-click listener and as the click listener for the publish button, so
 * each of its two callbacks handles its own kind of source view.
 */
public class GroupListFragment extends BaseFragment implements ItemClickListener, View.OnClickListener {
    public static final String TAG = GroupListFragment.class.getSimpleName();
    /**
     * The adapter is built on this same list instance, so it is changed in place (clear, addAll,
     * remove) and never reassigned.
     */
    private ArrayList<Product> mList;
    private GroupProductListAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private View mNoProduct;
    private TextView mNoProductText;
    private SwipeRefreshLayout mRefreshLayout;
    private LinearLayoutManager mLayoutManager;
    /**
     * Set when a fetch starts and cleared in both callbacks, so a refresh, resume or scroll
     * request that arrives mid-fetch is dropped rather than queued.
     */
    private boolean mIsLoadingMore = false;

    /**
     * The argument keys written here must match the ones read back in onCreate.
     */
    public static GroupListFragment newInstance(String shopID, String state) {
        GroupListFragment fragment = new GroupListFragment();
        Bundle args = new Bundle();
        args.putString("ShopID", shopID);
        args.putString("State", state);
        fragment.setArguments(args);
        Log.i("shopId", shopID);
        Log.i("state", state);
        return fragment;
    }

    private String mShopID;
    private String mState;
    private View mPublish;

    @Override
    public String getTitle() {
        return "拼团管理";
    }

    public GroupListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() is only non-null when the fragment was built through newInstance, so
        // creating it any other way fails here.
        mShopID = getArguments().getString("ShopID");
        mState = getArguments().getString("State");

        // The list and adapter live in onCreate, so they outlast a destroyed and recreated view;
        // setupViews attaches the same adapter again.
        mList = new ArrayList<>();
        mAdapter = new GroupProductListAdapter(getContext(), mList);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_group_list, container, false);

        bindViews(rootView);
        attachListeners();

        return rootView;
    }

    private void bindViews(View rootView) {
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.group_list);
        mRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        mNoProduct = rootView.findViewById(R.id.no_product);
        mNoProductText = (TextView) rootView.findViewById(R.id.no_product_text);
        mPublish = rootView.findViewById(R.id.publish);

        setupViews();
    }

    private void setupViews() {
        // mState must be non-null. A state other than these three leaves whatever text the layout
        // sets.
        if (mState.equals("3")) {
            mNoProductText.setText("没有拼团商品，快来发布吧~");
        } else if (mState.equals("4")) {
            mNoProductText.setText("没有确认的拼团~");
        } else if (mState.equals("5")) {
            mNoProductText.setText("没有取消的拼团~");
        }
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        mRecyclerView.setAdapter(mAdapter);
    }

    private void attachListeners() {
        // A pull always forces a reload from offset 0.
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getData(true);
            }
        });
        mAdapter.setItemClickListener(this);
        mPublish.setOnClickListener(this);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
                int totalItemCount = mLayoutManager.getItemCount();
                // Prefetches when the last visible row is within two of the end. For example, with
                // 20 loaded rows, showing index 18 triggers a load at offset 20.
                if (lastVisibleItem >= totalItemCount - 2) {
                    if (!mIsLoadingMore && !mNoMoreItems) {
                        getData(false);
                    }
                }
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    /**
     * Only a forced reload or a successful response resets this, so after a failed page it keeps
     * its previous value.
     */
    private boolean mNoMoreItems = false;

    @Override
    public void onResume() {
        super.onResume();
        // Every resume reloads from the start. The parent pager also calls this directly on tab
        // changes and on its own resume.
        getData(true);
    }

    /**
     * Fetches one page for mShopID and mState. Nothing happens when the user is logged out or a
     * fetch is already running. In that case a pull's spinner stays until the running fetch's
     * callback calls setRefreshing(false).
     */
    private void getData(final boolean force) {
        if (AppState.IsLoggedIn && !mIsLoadingMore) {
            mIsLoadingMore = true;
            if (force) {
                mNoMoreItems = false;
            }
            // A forced load asks from 0 and any other load continues after the rows already held.
            int offset = force ? 0 : mList.size();
            AlmezoVolleyClient.with(this).getProviderProducts(mShopID,
                    mState, offset, new AlmezoApiHandler<ProductList>() {
                        @Override
                        public void onSuccess(int statusCode, ProductList response) {
                            // The old rows are cleared only once the reply arrives, so they stay
                            // on screen during the fetch.
                            if (force) {
                                mList.clear();
                            }
                            mIsLoadingMore = false;
                            mNoMoreItems = false;
                            // For example, with total 45 and pages of 20: after the second page,
                            // 20 + 20 = 40 < 45, so paging continues. The third page gives 40 + 5
                            // = 45 ≥ 45 and paging stops. On a forced load the list was just
                            // cleared, so the check uses only the new page.
                            if (mList.size() + response.count >= response.total) {
                                mNoMoreItems = true;
                            }
                            mList.addAll(response.items);
                            mAdapter.notifyDataSetChanged();
                            mRefreshLayout.setRefreshing(false);
                            // The empty-state view is shown only when the list ends up with no
                            // rows.
                            if (mList.size() != 0) {
                                mNoProduct.setVisibility(View.GONE);
                            } else {
                                mNoProduct.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, String response) {
                            mIsLoadingMore = false;
                            mRefreshLayout.setRefreshing(false);
                            showNetworkToast();
                        }
                    });
        }
    }

    @Override
    public void onPause() {
        KeyboardUtil.hideKeyboard(getActivity());
        super.onPause();
    }

    /**
     * Only taps on the row view itself open the action dialog. position indexes mList, so it must
     * match the adapter's current data.
     */
    @Override
    public void onItemClick(View view, final int position) {
        final Product product = mList.get(position);
        Log.i(TAG, "Click: " + view);
        if (view.getId() == R.id.product_item) {
            final AppCompatDialog mDialog = new AppCompatDialog(getActivity());
            mDialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            mDialog.setContentView(R.layout.dialog_group_action);
            mDialog.setCancelable(true);
            mDialog.show();

            View order_list = mDialog.findViewById(R.id.order_list_action);
            View republish = mDialog.findViewById(R.id.republish_action);
            Button confirm_group = (Button) mDialog.findViewById(R.id.confirm_group_action);
            Button reject_group = (Button) mDialog.findViewById(R.id.reject_group_action);

            View confirm_group_line = mDialog.findViewById(R.id.confirm_group_action_line);
            View reject_group_line = mDialog.findViewById(R.id.reject_group_action_line);

            View cancel = mDialog.findViewById(R.id.cancel);
            // Only state "3" gets the confirm and reject buttons and their divider lines. Every
            // other state gets republish instead.
            if (mState.equals("3")) {
                republish.setVisibility(View.GONE);
                confirm_group.setVisibility(View.VISIBLE);
                reject_group.setVisibility(View.VISIBLE);

                confirm_group_line.setVisibility(View.VISIBLE);
                reject_group_line.setVisibility(View.VISIBLE);
            } else {
                republish.setVisibility(View.VISIBLE);
                confirm_group.setVisibility(View.GONE);
                reject_group.setVisibility(View.GONE);
                confirm_group_line.setVisibility(View.GONE);
                reject_group_line.setVisibility(View.GONE);
            }

            // One listener serves every dialog button and branches on the view id. Each branch
            // that acts also dismisses the dialog.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.order_list_action) {
                        mDialog.dismiss();
                        // The screen is opened by an action string and gets the product's apiID as
                        // ProductID.
                        Intent intent = new Intent("io.almezo.manage.orderlist");
                        intent.putExtra("ProductID", product.apiID);
                        startIntent(intent);
                    }
                    if (v.getId() == R.id.republish_action) {
                        mDialog.dismiss();
                        Intent intent = new Intent("io.almezo.manage.addedit.groupProduct");
                        intent.putExtra("ProductID", product.apiID);
                        startIntent(intent);
                    }
                    if (v.getId() == R.id.cancel) {
                        mDialog.dismiss();
                    }
                    if (v.getId() == R.id.confirm_group_action) {
                        // The position is passed on, and the product is looked up again from mList
                        // when the request is built.
                        modifyGroupProductState(position, 0);
                        mDialog.dismiss();
                    }
                    if (v.getId() == R.id.reject_group_action) {
                        modifyGroupProductState(position, 1);
                        mDialog.dismiss();
                    }
                }
            };
            order_list.setOnClickListener(listener);
            republish.setOnClickListener(listener);
            confirm_group.setOnClickListener(listener);
            cancel.setOnClickListener(listener);
            reject_group.setOnClickListener(listener);

        }
    }

    /**
     * A flag of 0 sends the confirm request and any other value sends the cancel request. On
     * success both remove the product from this list and refresh the empty view.
     */
    private void modifyGroupProductState(int position, int flag) {
        final Product product = mList.get(position);
        if (flag == 0) {
            AlmezoVolleyClient.with(this).modifyGroupProductStateConfirm(product.apiID, new AlmezoApiHandler<Product>() {
                @Override
                public void onSuccess(int statusCode, Product response) {

                    // Removal is by object reference, not by index, so the right row goes even if
                    // the list was reloaded or shifted while the request was in flight.
                    mList.remove(product);
                    if (mList.size() != 0) {
                        mNoProduct.setVisibility(View.GONE);
                    } else {
                        mNoProduct.setVisibility(View.VISIBLE);
                    }
                    mAdapter.notifyDataSetChanged();
                }

                @Override
                public void onFailure(int statusCode, String response) {
                    showNetworkToast();
                }
            });
        } else {
            AlmezoVolleyClient.with(this).modifyGroupProductStateCancel(product.apiID, new AlmezoApiHandler<Product>() {
                @Override
                public void onSuccess(int statusCode, Product response) {

                    mList.remove(product);
                    if (mList.size() != 0) {
                        mNoProduct.setVisibility(View.GONE);
                    } else {
                        mNoProduct.setVisibility(View.VISIBLE);
                    }
                    mAdapter.notifyDataSetChanged();
                }

                @Override
                public void onFailure(int statusCode, String response) {
                    showNetworkToast();
                }
            });
        }
    }

    /**
     * Sends a payload with state set to false for the product at position. On success it drops the
     * product from the list, the same way the group actions do.
     */
    private void modifyProductState(int position) {
        final Product product = mList.get(position);
        Product payload = new Product();
        payload.state = false;
        AlmezoVolleyClient.with(this).modifyProductState(product.apiID, payload,
                new AlmezoApiHandler<Product>() {
                    @Override
                    public void onSuccess(int statusCode, Product response) {
                        mList.remove(product);
                        if (mList.size() != 0) {
                            mNoProduct.setVisibility(View.GONE);
                        } else {
                            mNoProduct.setVisibility(View.VISIBLE);
                        }
                        mAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure(int statusCode, String response) {
                        showNetworkToast();
                    }
                });
    }

    private void modifyProductRecommend(int position) {
        final Product product = mList.get(position);
        Product post = new Product();
        // The request asks for the opposite of the current flag. The local product only changes to
        // what the server sends back.
        post.isRecommend = !product.isRecommend;
        AlmezoVolleyClient.with(this).editProductIsRecommend(product.apiID, post, new AlmezoApiHandler<Product>() {
                    @Override
                    public void onSuccess(int statusCode, Product response) {
                        product.isRecommend = response.isRecommend;
                        mAdapter.notifyDataSetChanged();
                    }

                    // A failed toggle is ignored, so the row keeps its old flag and no toast is
                    // shown.
                    @Override
                    public void onFailure(int statusCode, String response) {
                    }
                }
        );
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.publish) {
            Intent intent = new Intent("io.almezo.manage.addedit.groupProduct");
            startIntent(intent);
        }
    }
}
