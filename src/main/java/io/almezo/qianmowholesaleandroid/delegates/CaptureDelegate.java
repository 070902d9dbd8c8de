/*
 * Routes scan-result intents raised by fragments of MainActivity to follow-up screens: a shop
 * detail page, a multi-UPC shelf editor, a web page or a face-pay order. Only the two-argument
 * onFragmentIntent does any work. It filters on the io.almezo.qr action prefix, reads the extras
 * each action needs, and pushes a new fragment into the container through TransitionHelper, which
 * is built on the activity's support FragmentManager. The lifecycle and interaction callbacks are
 * empty, and the request-code overload never handles an intent.
 */
package io.almezo.qianmowholesaleandroid.delegates;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import io.almezo.common.BaseFragment;
import io.almezo.common.FragmentListener;
import io.almezo.common.TransitionHelper;
import io.almezo.map.WebFragment;
import io.almezo.order.OrderFacePayFragment;
import io.almezo.qianmowholesaleandroid.MainActivity;
import io.almezo.qianmowholesaleandroid.R;
import io.almezo.shelf.ShelfMultiScanResultFragment;
import io.almezo.shop.ShopDetailFragment;

import java.util.ArrayList;

/**
 * 扫一扫 Delegate
 */
public class CaptureDelegate implements FragmentListener {

    private MainActivity mActivity;
    private FragmentManager mManager;

    public CaptureDelegate(MainActivity activity){
        this.mActivity = activity;
        // Captured once here and reused by every push below.
        mManager = activity.getSupportFragmentManager();
    }

    @Override
    public void onFragmentAttached(String tag) {

    }

    @Override
    public void onFragmentResumed(String tag, Bundle args) {

    }

    @Override
    public void onFragmentResumed(BaseFragment f, Bundle args) {

    }

    @Override
    public void onFragmentInteraction(String tag, Intent args) {

    }

    @Override
    public void onFragmentInteraction(String tag, Fragment other, Intent args) {

    }

    /**
     * Handles only actions under the io.almezo.qr prefix and pushes the matching screen into
     * R.id.container. Returns true when the intent is consumed, false otherwise.
     */
    @Override
    public boolean onFragmentIntent(Fragment fragment, Intent intent) {

        final String action = intent.getAction();

        // The action must be non-null because startsWith is called on it directly. An action from
        // another area, such as io.almezo.manage.scan, fails this test and returns false at once.
        if (!action.startsWith("io.almezo.qr")) {
            return false;
        }

        // Read once before the switch because both the detail case and the pay case need it. It is
        // null when the extra is absent.
        String shopID = intent.getStringExtra("ShopID");

        switch (action) {
            case "io.almezo.qr.shop.detail": {
                if (shopID != null) {
                    ShopDetailFragment frag = ShopDetailFragment.newInstance(shopID, false);
                    TransitionHelper.with(mManager).push(frag).into(R.id.container);
                    return true;
                }
                // A detail request without ShopID leaves the switch and ends in the final return
                // false.
                break;
            }
            case "io.almezo.qr.multi.edit": {
                // The UPC list is passed on as read, with no null check, so a missing extra
                // reaches the fragment as null.
                ArrayList<String> upcs = intent.getStringArrayListExtra("UPCs");
                ShelfMultiScanResultFragment resultFragment = ShelfMultiScanResultFragment.newInstance(upcs);
                TransitionHelper.with(mManager)
                        .push(resultFragment)
                        .into(R.id.container);
                return true;
            }
            case "io.almezo.qr.web":// 跳转到网页
                // This route reads the Url and BeeCode keys, while the manage web route reads
                // href.
                String href = intent.getStringExtra("Url");
                String beeCode = intent.getStringExtra("BeeCode");
                WebFragment frag = WebFragment.newInstance(href, beeCode);
                TransitionHelper.with(mManager).push(frag).into(R.id.container);
                return true;
            case "io.almezo.qr.pay":// 付款
                if (shopID != null) {
                    OrderFacePayFragment payFrag = OrderFacePayFragment.newInstance(shopID);
                    TransitionHelper.with(mManager).push(payFrag).into(R.id.container);
                }
                return true;
        }
        // Reached for any qr action not listed above and for a shop-detail request that has no
        // ShopID.
        return false;
    }

    @Override
    public boolean onFragmentIntent(Fragment fragment, Intent intent, int requestCode) {
        return false;
    }
}
