/*
 * Shows one order to the seller with no actions: the order itself in one list and its products in
 * another. onCreate reads the order ID and sends two independent requests, and each reply replaces
 * the contents of its own list and refreshes its adapter. The adapters are built in onCreate on
 * the same lists the replies fill, so data that arrives before onCreateView still appears once the
 * views attach them. Subclasses reuse args() and this whole flow and differ only in their title.
 */
package io.almezo.order;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.BaseFragment;
import io.almezo.models.Order;
import io.almezo.models.OrderProduct;
import io.almezo.models.OrderProductList;
import io.almezo.order.delivery.OrderProductListAdapter;
import io.almezo.order.seller.OrderSellerListAdapter;

import java.util.ArrayList;

/**
 * 已完成: a read-only seller view of one order, its card and its products.
 */
public class OrderSellerConfirmedFragment extends BaseFragment {
    public static final String TAG = "OrderSellerConfirmedFragment";
    protected String mOrderID;
    /**
     * Holds zero or one order: each success clears it before adding the reply, so the card list
     * shows a single entry.
     */
    private ArrayList<Order> mOrders = new ArrayList<Order>();
    private ArrayList<OrderProduct> mProducts = new ArrayList<OrderProduct>();
    private OrderSellerListAdapter mOrderAdapter;
    private OrderProductListAdapter mProductAdapter;

    public static OrderSellerConfirmedFragment newInstance(String orderID) {
        OrderSellerConfirmedFragment fragment = new OrderSellerConfirmedFragment();
        fragment.setArguments(args(orderID));
        return fragment;
    }

    /**
     * Shared with subclasses so every variant stores the order ID under the key that onCreate
     * reads back.
     */
    protected static Bundle args(String orderID) {
        Bundle args = new Bundle();
        args.putString(OrderFragment.ARG_ORDER_ID, orderID);
        return args;
    }

    @Override
    public String getTitle() {
        return "已完成";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mOrderID = getArguments().getString(OrderFragment.ARG_ORDER_ID);
        mOrderAdapter = new OrderSellerListAdapter(getActivity(), mOrders);
        mProductAdapter = new OrderProductListAdapter(getActivity(), mProducts);
        // Both requests go out here, once per fragment instance, not on every view creation.
        getData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_order_seller_detail, container, false);
        RecyclerView orderView = (RecyclerView) rootView.findViewById(R.id.order_card);
        orderView.setLayoutManager(new LinearLayoutManager(getActivity()));
        orderView.setAdapter(mOrderAdapter);
        RecyclerView productView = (RecyclerView) rootView.findViewById(R.id.order_products);
        productView.setLayoutManager(new LinearLayoutManager(getActivity()));
        productView.setAdapter(mProductAdapter);
        return rootView;
    }

    private void getData() {
        AlmezoVolleyClient.with(getContext()).getOrder(mOrderID, new AlmezoApiHandler<Order>() {
            @Override
            public void onSuccess(int statusCode, Order response) {
                // Clearing first means a repeated getData replaces the card rather than adding a
                // second one.
                mOrders.clear();
                mOrders.add(response);
                mOrderAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int statusCode, String response) {
                showNetworkToast();
            }
        });
        AlmezoVolleyClient.with(getContext()).getOrderProducts(mOrderID, new AlmezoApiHandler<OrderProductList>() {
            @Override
            public void onSuccess(int statusCode, OrderProductList response) {
                // Replaces rather than appends, so reloading does not duplicate product rows.
                mProducts.clear();
                mProducts.addAll(response.items);
                mProductAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int statusCode, String response) {
            }
        });
    }
}
