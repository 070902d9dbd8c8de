/*
 * Builds an order from a shop's products and sends it. Products load page by page into mProducts,
 * each with a matching zero in mCounts; the plus and minus buttons on a row change its count, and
 * updateViews recomputes the total from counts and prices, writes it into mOrder and enables
 * submit only when it is positive. The default address, fetched once, fills the receiver fields of
 * that same mOrder. On submit, rows with a nonzero count become order lines and the order is
 * posted; a created order opens two further screens by intent action.
 */
package io.almezo.order;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.AppState;
import io.almezo.common.BaseFragment;
import io.almezo.common.ItemClickListener;
import io.almezo.models.Address;
import io.almezo.models.Order;
import io.almezo.models.OrderProduct;
import io.almezo.models.Product;
import io.almezo.models.ProductList;
import io.almezo.order.submit.OrderSubmitProductViewHolder;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * 提交订单: the shop's products with a count each, the total, and the order sent to the shop.
 */
public class OrderSubmitFragment extends BaseFragment implements ItemClickListener, View.OnClickListener {
    public static final String TAG = "OrderSubmitFragment";
    /**
     * Prints at least one and at most two decimals: 12 shows as "12.0" and 3.456 as "3.46".
     */
    private static final DecimalFormat priceFormat = new DecimalFormat("##0.0#");
    private String mShopID;
    private Order mOrder = new Order();
    private ArrayList<Product> mProducts = new ArrayList<Product>();
    /**
     * Runs parallel to mProducts: index i is the chosen quantity of product i, and each loaded
     * product appends a 0, so both lists keep the same length.
     */
    private ArrayList<Integer> mCounts = new ArrayList<Integer>();
    private boolean mIsLoading = false;
    /**
     * -1 marks that no page has arrived yet, so the first load is never blocked by the total
     * check.
     */
    private int mTotal = -1;
    private ProductAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    private TextView mAddressTv;
    private TextView mTotalTv;
    private TextView mSubmitBtn;

    public static OrderSubmitFragment newInstance(String shopID) {
        OrderSubmitFragment fragment = new OrderSubmitFragment();
        Bundle args = new Bundle();
        args.putString(OrderFragment.ARG_SHOP_ID, shopID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getTitle() {
        return "提交订单";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mShopID = getArguments().getString(OrderFragment.ARG_SHOP_ID);
        mAdapter = new ProductAdapter();
        // Both requests start before any view exists; their callbacks depend on the null check in
        // updateViews to skip drawing until then.
        getProducts();
        getAddress();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_order_submit, container, false);
        mAddressTv = (TextView) rootView.findViewById(R.id.address_tv);
        mTotalTv = (TextView) rootView.findViewById(R.id.total_tv);
        mSubmitBtn = (TextView) rootView.findViewById(R.id.submit_btn);
        mSubmitBtn.setOnClickListener(this);
        RecyclerView list = (RecyclerView) rootView.findViewById(R.id.product_list);
        mLayoutManager = new LinearLayoutManager(getActivity());
        list.setLayoutManager(mLayoutManager);
        list.setAdapter(mAdapter);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Asks for more whenever the last visible row is within two of the end;
                // getProducts itself drops the call if a load is running or all items are held.
                if (mLayoutManager.findLastVisibleItemPosition() >= mProducts.size() - 2) {
                    getProducts();
                }
            }
        });
        // Draws whatever state already arrived, since callbacks that ran before the views existed
        // drew nothing.
        updateViews();
        return rootView;
    }

    private void getProducts() {
        // For example with mTotal 40 and 40 products held nothing is fetched, while with mTotal
        // still -1 the request always goes out.
        if (mIsLoading || (mTotal >= 0 && mProducts.size() >= mTotal))
            return;
        mIsLoading = true;
        AlmezoVolleyClient.with(getContext()).getShopProducts(mShopID, mProducts.size(), new AlmezoApiHandler<ProductList>() {
            @Override
            public void onSuccess(int statusCode, ProductList response) {
                mIsLoading = false;
                mTotal = response.total;
                for (Product p : response.items) {
                    mProducts.add(p);
                    // Every new product starts at a count of zero, keeping mCounts aligned with
                    // mProducts by index.
                    mCounts.add(0);
                }
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int statusCode, String response) {
                mIsLoading = false;
                showNetworkToast();
            }
        });
    }

    /**
     * Without a default address the order goes out without receiver fields.
     */
    private void getAddress() {
        AlmezoVolleyClient.with(getContext()).getDefaultAddress(AppState.Username, new AlmezoApiHandler<Address>() {
            @Override
            public void onSuccess(int statusCode, Address response) {
                // The address fields are copied onto the order being built, so they go out with it
                // when it is submitted.
                mOrder.receiver = response.receiver;
                mOrder.telephone = response.telephone;
                mOrder.address = response.address;
                updateViews();
            }

            @Override
            public void onFailure(int statusCode, String response) {
            }
        });
    }

    private double price(Product p) {
        // Uses maxPrice when it is positive, otherwise price; for example maxPrice 0 and price 3.5
        // gives 3.5. The same value feeds both the shown total and each order line.
        return p.maxPrice > 0 ? p.maxPrice : p.price;
    }

    private void updateViews() {
        // Called from network callbacks that can run before onCreateView, when the text views are
        // still null.
        if (mTotalTv == null)
            return;
        double total = 0;
        for (int i = 0; i < mProducts.size(); i++) {
            // For example counts 2 and 1 on products priced 5.5 and 8 give 11 + 8 = 19, shown as
            // "合计：19.0元".
            total += mCounts.get(i) * price(mProducts.get(i));
        }
        mOrder.price = total;
        mTotalTv.setText("合计：" + priceFormat.format(total) + "元");
        // Submit needs a positive total, which takes at least one product with a count above zero
        // and a positive price.
        mSubmitBtn.setEnabled(total > 0);
        // receiver stays null until the default address arrives, and until then the address view
        // keeps its layout text.
        if (mOrder.receiver != null) {
            mAddressTv.setText(mOrder.receiver + " " + mOrder.telephone + " " + mOrder.address);
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        int count = mCounts.get(position);
        // The minus button never takes a count below zero, and the plus button has no upper bound.
        if (view.getId() == R.id.order_product_count_cut_down && count > 0) {
            mCounts.set(position, count - 1);
        }
        if (view.getId() == R.id.order_product_count_cut_up) {
            mCounts.set(position, count + 1);
        }
        // Only the tapped row is rebound, then the total and submit state are recomputed from all
        // counts.
        mAdapter.notifyItemChanged(position);
        updateViews();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.submit_btn) {
            // Disabled at once to stop repeat taps during the request; the failure callback turns
            // it back on.
            mSubmitBtn.setEnabled(false);
            // The order lines are rebuilt from the counts on every submit, so a failed earlier
            // attempt leaves no stale lines.
            mOrder.orderProducts.items.clear();
            for (int i = 0; i < mProducts.size(); i++) {
                if (mCounts.get(i) > 0) {
                    Product p = mProducts.get(i);
                    OrderProduct op = new OrderProduct();
                    // Only the product ID is set on the nested product; name, unit, price and
                    // count go on the order line itself, with price taken from price() to match
                    // the total shown.
                    op.product = new Product();
                    op.product.apiID = p.apiID;
                    op.productName = p.name;
                    op.unit = p.unit;
                    op.price = price(p);
                    op.num = mCounts.get(i);
                    mOrder.orderProducts.items.add(op);
                }
            }
            AlmezoVolleyClient.with(getContext()).creatOrder(mShopID, mOrder, new AlmezoApiHandler<Order>() {
                @Override
                public void onSuccess(int statusCode, Order response) {
                    // Only a reply with status "Create" moves on, opening the created-order screen
                    // and then the payment screen, both for the new order ID; any other status
                    // leaves this screen as it is with submit still disabled.
                    if (response.status.equals("Create")) {
                        Intent intent = new Intent(OrderFragment.ACTION_BUYER_CREATED);
                        intent.putExtra(OrderFragment.ARG_ORDER_ID, response.apiID);
                        startIntent(intent);
                        Intent intent2 = new Intent(OrderFragment.ACTION_PAY);
                        intent2.putExtra(OrderFragment.ARG_ORDER_ID, response.apiID);
                        startIntent(intent2);
                    }
                }

                @Override
                public void onFailure(int statusCode, String response) {
                    // Re-enables submit so the user can retry after a network error.
                    mSubmitBtn.setEnabled(true);
                    showNetworkToast();
                }
            });
        }
    }

    /**
     * Binds each row from mProducts and mCounts at the same position; each view holder reports its
     * button taps to onItemClick with this fragment as the listener.
     */
    class ProductAdapter extends RecyclerView.Adapter<OrderSubmitProductViewHolder> {

        @Override
        public OrderSubmitProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_order_submit_product, parent, false);
            return new OrderSubmitProductViewHolder(view, OrderSubmitFragment.this);
        }

        @Override
        public void onBindViewHolder(OrderSubmitProductViewHolder holder, int position) {
            holder.bind(getActivity(), mProducts.get(position), mCounts.get(position));
        }

        @Override
        public int getItemCount() {
            return mProducts.size();
        }
    }
}
