/*
 * Turns order screens' intents into navigation and actions: going back, paying an order through
 * the API, opening the dialler and pushing a seller's order screen. Only the two-argument
 * onFragmentIntent does any work; the other callbacks are empty and the request-code variant
 * returns false. It returns true when it consumes the intent, and for paying that happens before
 * the server has answered.
 */
package io.almezo.qianmowholesaleandroid.delegates;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.widget.Toast;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.BaseFragment;
import io.almezo.common.FragmentListener;
import io.almezo.common.TransitionHelper;
import io.almezo.models.Order;
import io.almezo.order.OrderFacePaySuccessFragment;
import io.almezo.order.OrderFragment;
import io.almezo.order.OrderSellerConfirmedFragment;
import io.almezo.order.OrderSellerReviewedFragment;
import io.almezo.qianmowholesaleandroid.MainActivity;
import io.almezo.qianmowholesaleandroid.R;

/**
 * Routes "io.almezo.order" actions: back, the created notice, paying, dialling the buyer and the
 * seller order details.
 */
public class OrderDelegate implements FragmentListener {
    private MainActivity mActivity;
    private FragmentManager mManager;

    public OrderDelegate(MainActivity activity) {
        mActivity = activity;
        mManager = activity.getSupportFragmentManager();
    }

    @Override
    public void onFragmentAttached(String tag) {

    }

    @Override
    public void onFragmentResumed(String activeTag, Bundle bundle) {

    }

    @Override
    public void onFragmentResumed(BaseFragment fragment, Bundle bundle) {

    }

    @Override
    public void onFragmentInteraction(String tag, Intent intent) {

    }

    @Override
    public void onFragmentInteraction(String tag, Fragment fragment, Intent intent) {

    }

    @Override
    public boolean onFragmentIntent(Fragment fragment, Intent intent) {
        String action = intent.getAction();
        if (!action.startsWith(OrderFragment.NAMESPACE))
            return false;

        // The order ID is read once for every case; paying and the seller screens both need it and
        // decline when it is null.
        final String orderID = intent.getStringExtra(OrderFragment.ARG_ORDER_ID);

        switch (action) {
            case OrderFragment.ACTION_BACK:
                // Back pops the top back-stack entry, which returns to the previous screen.
                mManager.popBackStack();
                return true;

            case OrderFragment.ACTION_BUYER_CREATED:
                // This action is consumed without doing anything.
                return true;

            case OrderFragment.ACTION_PAY:
                if (orderID == null)
                    return false;
                // The call is asynchronous: the method has already returned true by the time
                // either callback runs.
                AlmezoVolleyClient.with(mActivity).editOrderPay(orderID, new AlmezoApiHandler<Order>() {
                    @Override
                    public void onSuccess(int statusCode, Order response) {
                        // The paid order's page replaces the pay (or submit) page.
                        mManager.popBackStack();
                        TransitionHelper.with(mManager)
                                .push(OrderFacePaySuccessFragment.newInstance(orderID))
                                .into(R.id.container);
                    }

                    @Override
                    public void onFailure(int statusCode, String response) {
                        // On failure the current page stays, so the user can try again.
                        Toast.makeText(mActivity, "付款失败，请重试", Toast.LENGTH_SHORT).show();
                    }
                });
                return true;

            case OrderFragment.ACTION_PHONE:
                String number = intent.getStringExtra(OrderFragment.ARG_PHONE);
                // A missing, empty or blank number such as "  " is declined. The dialler opened
                // below only shows the number; ACTION_DIAL does not place the call.
                if (TextUtils.isEmpty(number) || number.trim().equals(""))
                    return false;
                mActivity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
                return true;
        }

        // This runs only when no case above matched. Every seller action with an order ID opens a
        // screen: the reviewed action gets the reviewed-order screen and all other seller actions
        // get the confirmed-order screen.
        if (action.startsWith("io.almezo.order.seller.") && orderID != null) {
            BaseFragment f;
            if (action.equals(OrderFragment.ACTION_SELLER_REVIEWED)) {
                f = OrderSellerReviewedFragment.newInstance(orderID);
            } else {
                f = OrderSellerConfirmedFragment.newInstance(orderID);
            }
            TransitionHelper.with(mManager)
                    .push(f)
                    .into(R.id.container);
            return true;
        }

        return false;
    }

    @Override
    public boolean onFragmentIntent(Fragment fragment, Intent intent, int requestCode) {
        return false;
    }
}
