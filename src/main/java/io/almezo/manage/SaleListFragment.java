/*
 * Shows one shop's products for a single state value as a paged, pull-to-refresh list, and offers
 * per-product actions in a dialog. The shop id and state arrive through newInstance's arguments
 * and are read in onCreate, where the list and adapter are created once. getData fetches a page
 * from the API client: from offset zero on resume or refresh, or from the current list size when
 * scrolling nears the end. The scroll listener and the callbacks share mIsLoadingMore and
 * mNoMoreItems to keep one request in flight and to stop paging at the server total. Dialog
 * actions either open other screens by intent action or send recommend and state changes that
 * update the shared list in place.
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

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.AppState;
import io.almezo.common.BaseFragment;
import io.almezo.common.DividerItemDecoration;
import io.almezo.common.ItemClickListener;
import io.almezo.common.KeyboardUtil;
import io.almezo.manage.adapter.WholesaleProductListAdapter;
import io.almezo.models.Product;
import io.almezo.models.ProductList;

import java.util.ArrayList;

public class SaleListFragment extends BaseFragment implements ItemClickListener {

    public static final String TAG = "SaleListFragment";
    /**
     * Backing list shared with the adapter by reference; each change to it here is followed by
     * notifyDataSetChanged so the RecyclerView stays in step.
     */
    private ArrayList<Product> mList;

    private View mNoProduct;
    private String mShopID;
    private String mState;

    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private SwipeRefreshLayout mRefreshLayout;
    private WholesaleProductListAdapter mAdapter;



    /**
     * True while a page request is pending; getData returns without sending anything while it is
     * set, and both callbacks clear it.
     */
    private boolean mIsLoadingMore = false;
    /**
     * Set once the loaded count reaches the server total, which stops the scroll listener from
     * asking for more; a forced reload clears it again.
     */
    private boolean mNoMoreItems = false;

    public static SaleListFragment newInstance(String shopId, String state) {
        SaleListFragment fragment = new SaleListFragment();

        // Arguments go into a Bundle so the framework can rebuild the fragment with the same shop
        // id and state after re-creation.
        Bundle args = new Bundle();
        args.putString("ShopID", shopId);
        args.putString("State",state);
        fragment.setArguments(args);

        Log.i("shopId", shopId);
        Log.i("state", state);

        return fragment;
    }

    @Override
    public String getTitle() {
        return "我的货架";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mShopID = this.getArguments().getString("ShopID");
        this.mState = this.getArguments().getString("State");
        this.mList = new ArrayList<>();
        // Created in onCreate rather than onCreateView, so the loaded items and the adapter
        // persist when only the view is destroyed and rebuilt.
        mAdapter = new WholesaleProductListAdapter(this.getContext(), mList);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sale_list, container, false);
        bindViews(rootView);
        attachListeners();
        return rootView;
    }

    private void bindViews(View rootView) {
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.sale_list);
        mRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        mNoProduct = rootView.findViewById(R.id.no_product);
        setupViews();
    }

    private void setupViews() {
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        mRecyclerView.setAdapter(mAdapter);

    }

    private void attachListeners() {
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh forces a reload from offset zero, which replaces the list
                // contents when the response arrives.
                SaleListFragment.this.getData(true);
            }
        });
        mAdapter.setItemClickListener(this);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Load the next page when the list is scrolled close to its end
                int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
                int totalItemCount = mLayoutManager.getItemCount();
                // Fires when the last visible index is within two of the end. For example, with 20
                // items, index 18 triggers a load at offset 20. The flags keep repeated scroll
                // events from starting a second request.
                if (lastVisibleItem >= totalItemCount - 2 && !mIsLoadingMore && !mNoMoreItems) getData(false);
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the first page each time the fragment resumes, so changes made on screens opened
        // from the dialog appear on return.
        getData(true);
    }

    private void getData(boolean force) {
        // Does nothing when logged out or while a request is pending, so a forced refresh that
        // arrives during a load is dropped as well.
        if (AppState.IsLoggedIn && !mIsLoadingMore) {
            mIsLoadingMore = true;
            // force is copied to a final local so the anonymous handler can read it.
            final boolean reset = force;
            if (reset) mNoMoreItems = false;

            // Offset is the number of items already held, so a page continues where the list ends;
            // a forced load starts at 0.
            int offset = force ? 0 : mList.size();
            AlmezoVolleyClient.with(this).getProviderProducts(mShopID,mState,offset, new AlmezoApiHandler<ProductList>() {
                @Override
                public void onSuccess(int statusCode, ProductList response) {
                    // The list is cleared only when the response arrives, so the old rows stay
                    // visible while a refresh is in progress.
                    if (reset) mList.clear();
                    mIsLoadingMore = false;
                    mNoMoreItems = false;
                    // Checked before the items are added. With 20 held, a page count of 20 and a
                    // total of 35, 40 >= 35 ends paging. After a reset the size is 0, so the page
                    // alone is compared with the total.
                    if (mList.size() + response.count >= response.total) mNoMoreItems = true;
                    mList.addAll(response.items);
                    mAdapter.notifyDataSetChanged();
                    mRefreshLayout.setRefreshing(false);
                    // The empty placeholder follows the list size after each load.
                    if (mList.size() != 0) {
                        mNoProduct.setVisibility(View.GONE);
                    }
                    else{
                        mNoProduct.setVisibility(View.VISIBLE);
                    }

                }
                @Override
                public void onFailure(int statusCode, String response) {
                    // Clearing the flag lets the next scroll or refresh retry; the list and
                    // mNoMoreItems stay as they were.
                    mIsLoadingMore = false;
                    mRefreshLayout.setRefreshing(false);
                    SaleListFragment.this.showNetworkToast();
                }
            });
        }
    }
    @Override
    public void onPause() {
        KeyboardUtil.hideKeyboard(getActivity());
        super.onPause();
    }
    @Override
    public void onItemClick(View view, int position) {
        // The product is read before the view check, so position must be a valid index into mList.
        final Product product = mList.get(position);

        Log.i("SaleListFragment","Click: "+ view);
        // Only clicks on the row view itself open the action dialog; other views reported by the
        // adapter are ignored.
        if(view.getId() == R.id.product_item) {
            final AppCompatDialog mDialog = new AppCompatDialog(this.getActivity());
            mDialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            mDialog.setContentView(R.layout.dialog_sale_action);
            mDialog.setCancelable(true);
            mDialog.show();
            View order_list = mDialog.findViewById(R.id.order_list_action);
            View republish = mDialog.findViewById(R.id.republish_action);
            final Button recommend = (Button)mDialog.findViewById(R.id.recommend_action);
            View down = mDialog.findViewById(R.id.down_action);
            View cancel = mDialog.findViewById(R.id.cancel);
            // The label reflects the current flag, so the same button both sets and clears the
            // recommendation.
            if (!product.isRecommend){
                recommend.setText("推荐");
            }
            else{
                recommend.setText("取消推荐");
            }
            // When the product's state is false, the recommend and take-down actions are hidden;
            // order list, republish and cancel remain.
            if (product.state){
                recommend.setVisibility(View.VISIBLE);
            }
            else{
                recommend.setVisibility(View.GONE);
                down.setVisibility(View.GONE);
            }
            // One listener serves all five views and branches on the clicked view's id; each
            // branch dismisses the dialog first.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.order_list_action) {
                        mDialog.dismiss();
                        Intent intent =new Intent("io.almezo.manage.orderlist");
                        intent.putExtra("ProductID",product.apiID);
                        startIntent(intent);
                    }
                    if(v.getId() == R.id.republish_action){
                        mDialog.dismiss();
                        // Ladder-priced products open a different editor action than other
                        // products; both receive the product's API id.
                        if (product.productType.equals("LadderPrice")) {
                            Intent intent = new Intent("io.almezo.manage.add.stepProduct");
                            intent.putExtra("ProductID", product.apiID);
                            startIntent(intent);
                        }
                        else {
                            Intent intent = new Intent("io.almezo.manage.add.saleProduct");
                            intent.putExtra("ProductID", product.apiID);
                            startIntent(intent);
                        }
                    }

                    if (v.getId() == R.id.recommend_action) {
                        mDialog.dismiss();
                        // Passes the index captured when the dialog opened; the request method
                        // re-reads the product from mList at that index.
                        modifyProductRecommend(position);

                    }
                    if (v.getId() == R.id.down_action) {
                        mDialog.dismiss();
                        modifyProductState(position);

                    }
                    if (v.getId() == R.id.cancel) {
                        mDialog.dismiss();
                    }
                }
            };
            order_list.setOnClickListener(listener);
            republish.setOnClickListener(listener);
            down.setOnClickListener(listener);
            cancel.setOnClickListener(listener);
            recommend.setOnClickListener(listener);
        }
    }

    /**
     * Sends a Product holding only state false for this product's id; on success the product is
     * dropped from this list and the placeholder is updated.
     */
    private void modifyProductState(final int position){
        final Product product = mList.get(position);
        Product itemState = new Product();
        itemState.state = false;
        AlmezoVolleyClient.with(this).modifyProductState(product.apiID, itemState, new AlmezoApiHandler<Product>() {
            @Override
            public void onSuccess(int statusCode, Product response) {
                // Removes by object rather than by index, using the product captured before the
                // request was sent.
                mList.remove(product);
                if (mList.size() != 0) {

                    mNoProduct.setVisibility(View.GONE);
                }
                else {
                    mNoProduct.setVisibility(View.VISIBLE);

                }
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int statusCode, String response) {
                SaleListFragment.this.showNetworkToast();
            }
        });
    }
    private void modifyProductRecommend(final int position){
        final Product product = mList.get(position);
        Product post = new Product();
        // The request carries the inverse of the current flag, but the local flag changes only
        // from the server's reply on success; on failure nothing changes.
        post.isRecommend = !product.isRecommend;
        AlmezoVolleyClient.with(this).editProductIsRecommend(product.apiID, post, new AlmezoApiHandler<Product>() {
            @Override
            public void onSuccess(int statusCode, Product response) {
                product.isRecommend = response.isRecommend;
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int statusCode, String response) {
            }
        });
    }
}
