/*
 * Shows the result page after a face-to-face payment. On every resume it loads the order by the ID
 * passed as an argument and shows its price. It then chains a second request for the order's shop
 * to fill in the shop name and logo. Both ways off the page, the detail button and the back
 * action, send ACTION_BACK.
 */
package io.almezo.order;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.BaseFragment;
import io.almezo.models.Order;
import io.almezo.models.Shop;

import java.text.DecimalFormat;

/**
 * 当面付成功
 */
public class OrderFacePaySuccessFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = "OrderFacePaySuccessFragment";
    /**
     * Same pattern as the payment page: 12 shows as "12.0" and 3.456 as "3.46".
     */
    private static final DecimalFormat priceFormat = new DecimalFormat("##0.0#");
    private String mOrderID;
    private Shop mShop;
    private Order mOrder = new Order();
    private TextView OrderPriceTv;
    private TextView DetailBtn;
    private TextView ShopName;
    private ImageView ShopLogo;

    public OrderFacePaySuccessFragment() {
    }

    /**
     * The order ID travels under ARG_ORDER_ID and is read in onCreate.
     */
    public static OrderFacePaySuccessFragment newInstance(String orderID) {
        OrderFacePaySuccessFragment fragment = new OrderFacePaySuccessFragment();
        Bundle args = new Bundle();
        args.putString(OrderFragment.ARG_ORDER_ID, orderID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean shouldShowToolbar() {
        // The toolbar is hidden on this page.
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The ID is read before super.onCreate, so it is already set when later lifecycle calls
        // start the requests.
        if (getArguments() != null) {
            mOrderID = getArguments().getString(OrderFragment.ARG_ORDER_ID);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_order_face_pay_success, container, false);
        bindView(rootView);
        attachListeners();
        return rootView;
    }


    private void attachListeners() {
        DetailBtn.setOnClickListener(this);
    }


    private void bindView(View v) {
        OrderPriceTv = (TextView) v.findViewById(R.id.order_price);
        DetailBtn = (TextView) v.findViewById(R.id.detail_btn);
        ShopName=(TextView)v.findViewById(R.id.shop_name);
        ShopLogo=(ImageView)v.findViewById(R.id.shop_logo);
    }

    @Override
    public boolean onBackClicked() {
        Intent intent = new Intent(OrderFragment.ACTION_BACK);
        startIntent(intent);
        return true;
    }


    @Override
    public void onResume() {
        super.onResume();
        getData();
    }

    private void getData() {
        // The shop request starts only after the order arrives, because the shop ID comes from
        // mOrder.shop.apiId. If the order fails, the header stays empty.
        AlmezoVolleyClient.with(getContext()).getOrder(mOrderID, new AlmezoApiHandler<Order>() {
            @Override
            public void onSuccess(int statusCode, Order response) {
                mOrder=response;
                OrderPriceTv.setText(priceFormat.format(response.price)+"元");
                AlmezoVolleyClient.with(getContext()).getShop(mOrder.shop.apiId, new AlmezoApiHandler<Shop>() {
                    @Override
                    public void onSuccess(int statusCode, Shop response) {
                        mShop =response;
                        setView();
                    }

                    @Override
                    public void onFailure(int statusCode, String response) {

                    }
                });
            }

            @Override
            public void onFailure(int statusCode, String response) {

            }
        });

        // Runs before either reply arrives, so it only redraws a shop loaded on an earlier resume;
        // the nested callback calls setView again once the shop is fetched.
        setView();
    }

    /**
     * Does nothing until a shop has loaded, and skips the logo when there is no URL or no
     * activity.
     */
    private void setView() {
        if (mShop != null) {
            ShopName.setText(mShop.name);
            if (mShop.logoAsset != null && !TextUtils.isEmpty(mShop.logoAsset.remoteUrl)) {
                if (getActivity() != null) {
                    Glide.with(getActivity()).load(mShop.logoAsset.remoteUrl).centerCrop().into(ShopLogo);
                }
            }
        }
    }
    @Override
    public void onClick(View v) {
       // The detail button reuses the back handling, so it also sends ACTION_BACK.
       if (v.getId()==DetailBtn.getId())
           onBackClicked();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
