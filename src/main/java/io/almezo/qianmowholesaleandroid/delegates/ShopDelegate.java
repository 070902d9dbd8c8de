/*
 * The two-argument onFragmentIntent reads ShopID and ProductID once, then switches on the exact
 * action string. Most cases check the extras they need, then either push a fragment into
 * R.id.container with TransitionHelper and return true, or break to false when an extra is
 * missing. The phone case opens the dialer. The chat case follows the search chat flow: a login
 * check, then createConversation followed by getShop, and only after both succeed is the
 * conversation stored and a Chat interaction sent to MainActivity. The request-code overload
 * handles nothing.
 */
package io.almezo.qianmowholesaleandroid.delegates;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.AppState;
import io.almezo.common.BaseFragment;
import io.almezo.common.FragmentListener;
import io.almezo.common.TransitionHelper;
import io.almezo.data.DataStore;
import io.almezo.manage.ManageExpenseFragment;
import io.almezo.map.ShopMapFragment;
import io.almezo.models.Conversation;
import io.almezo.models.Shop;
import io.almezo.order.OrderFacePayFragment;
import io.almezo.order.OrderProductsFragment;
import io.almezo.qianmowholesaleandroid.MainActivity;
import io.almezo.qianmowholesaleandroid.R;
import io.almezo.qianmowholesaleandroid.login.LoginDialogFragment;
import io.almezo.qr.ShopGatheringQrCodeFragment;
import io.almezo.search.SearchProductDetailFragment;
import io.almezo.shop.ShopDetailFragment;
import io.almezo.shop.ShopFansFragment;
import io.almezo.shop.ShopMoreFragment;
import io.almezo.shop.ShopProductsFragment;
import io.almezo.shop.ShopReviewsFragment;

/**
 * Routes "io.almezo.shop" actions to the shop screens pushed into R.id.container, to the dialer,
 * or to the chat flow. The lifecycle and interaction callbacks do nothing.
 */
public class ShopDelegate implements FragmentListener {
    /**
     * Set once in the constructor; TransitionHelper is given mManager in some cases and mActivity
     * in others.
     */
    private MainActivity mActivity;
    private FragmentManager mManager;

    public ShopDelegate(MainActivity activity) {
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

    /**
     * True means a screen was pushed, the dialer opened, the login dialog shown or the chat
     * requests started; false means another prefix, an unknown action, or a missing required
     * extra.
     */
    @Override
    public boolean onFragmentIntent(Fragment fragment, Intent intent) {
        boolean isHandled = false;
        String action = intent.getAction();

        // The action must be non-null, as startsWith is called on it before anything else.
        if (!action.startsWith("io.almezo.shop"))
            return isHandled;

        // Each is null when its extra is absent.
        String shopID = intent.getStringExtra("ShopID");
        String productID = intent.getStringExtra("ProductID");

        switch (action) {
            case "io.almezo.shop.map":
                // Without a ShopID the map case breaks and the method returns false.
                if (shopID != null) {
                    ShopMapFragment mapFragment = ShopMapFragment.newInstance(shopID);

                    TransitionHelper.with(mManager)
                            .push(mapFragment)
                            .into(R.id.container);

                    return true;
                }

                break;

            case "io.almezo.shop.phone":
                String number = intent.getStringExtra("Number");

                // The number is trimmed for the check only: "  " returns false, while " 123" is
                // dialed as "tel: 123".
                if (number != null && !number.trim().equals("")) {
                    // ACTION_DIAL fills in the dialer without placing the call.
                    Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));

                    mActivity.startActivity(dialIntent);

                    return true;
                }

                break;

            case "io.almezo.shop.detail":
                if (shopID != null) {
                    ShopDetailFragment shopDetailFragment = ShopDetailFragment.newInstance(shopID, false);

                    TransitionHelper.with(mManager)
                            .push(shopDetailFragment)
                            .into(R.id.container);

                    return true;
                }

                break;

            case "io.almezo.shop.more":
                // CategoryID is not checked and this case ignores ShopID, so it always pushes and
                // returns true.
                String catID = intent.getStringExtra("CategoryID");
                ShopMoreFragment frag = ShopMoreFragment.newInstance(catID);

                TransitionHelper.with(mManager)
                        .push(frag)
                        .into(R.id.container);

                return true;

            case "io.almezo.shop.reviews":
                if (shopID != null) {
                    ShopReviewsFragment reviewsFragment = ShopReviewsFragment.newInstance(shopID);

                    TransitionHelper.with(mManager)
                            .push(reviewsFragment)
                            .into(R.id.container);

                    return true;
                }

                break;

            // The order screen opens without a login check, unlike chat.
            case "io.almezo.shop.order":
                if (shopID != null) {
                    OrderProductsFragment orderFragment = OrderProductsFragment.newInstance(shopID, "");

                    TransitionHelper.with(mActivity)
                            .push(orderFragment)
                            .into(R.id.container);

                    return true;
                }

                break;

            case "io.almezo.shop.fans":
                if (shopID != null) {
                    ShopFansFragment fansFragment = ShopFansFragment.newInstance(shopID);
                    TransitionHelper.with(mActivity)
                            .push(fansFragment)
                            .into(R.id.container);

                    return true;
                }

            case "io.almezo.shop.products":
                // InChat is read before the shopID check and passed on as read, possibly null.
                String inChat = intent.getStringExtra("InChat");

                if (shopID != null) {
                    ShopProductsFragment productsFragment = ShopProductsFragment.newInstance(shopID, inChat);

                    TransitionHelper.with(mActivity)
                            .push(productsFragment)
                            .into(R.id.container);

                    return true;
                }

                break;

            case "io.almezo.shop.product.detail":
                // Needs ProductID only; ShopID plays no part.
                if (productID != null) {

                    String Chat = intent.getStringExtra("InChat");
                    SearchProductDetailFragment productDetailFragment = SearchProductDetailFragment.newInstance(productID, Chat);

                    TransitionHelper.with(mManager)
                            .push(productDetailFragment)
                            .into(R.id.container);

                    return true;
                }

                break;

            case "io.almezo.shop.expense":
                // Both ShopID and UserName must be present, or the case breaks and false is
                // returned.
                String UserName = intent.getStringExtra("UserName");
                if (shopID != null && UserName != null) {
                    BaseFragment meFragment = ManageExpenseFragment.newInstance(shopID, UserName);
                    TransitionHelper.with(mActivity)
                            .push(meFragment)
                            .into(R.id.container);

                    return true;
                }
                break;

            case "io.almezo.shop.chat":
                // When logged out, only the login dialog is added, with an empty tag and a
                // scheduled commit, and true is returned, so this chat request is not resumed
                // after login.
                if (!AppState.IsLoggedIn) {
                    LoginDialogFragment loginDialogFragment = LoginDialogFragment.newInstance();
                    mManager.beginTransaction().add(loginDialogFragment, "").commit();
                    return true;
                }

                String upState = intent.getStringExtra("UpState");
                // The conversation sent to the server carries a Shop holding only shopID as its
                // apiId.
                final Conversation chat = new Conversation();
                chat.shop = new Shop();
                chat.shop.apiId = shopID;

                // Both requests run after this method has returned true, so true only means they
                // were started.
                AlmezoVolleyClient.with(mActivity).createConversation(chat, new AlmezoApiHandler<Conversation>() {
                    @Override
                    public void onSuccess(int statusCode, final Conversation conversation) {
                        AlmezoVolleyClient.with(mActivity).getShop(shopID, new AlmezoApiHandler<Shop>() {
                            @Override
                            public void onSuccess(int statusCode, Shop response) {
                                // The Shop returned by getShop replaces the conversation's shop
                                // before it is stored, so DataStore keeps the fetched shop with
                                // it.
                                conversation.shop = response;

                                DataStore.from(mActivity).StoreConversation(conversation);

                                // A fresh Intent, separate from the method's parameter, carries
                                // the conversation's ApiID and the UpState and ProductID captured
                                // from the original intent.
                                Intent intent = new Intent();
                                intent.putExtra("ID", conversation.ApiID);
                                intent.putExtra("UpState", upState);
                                intent.putExtra("ProductID", productID);
                                mActivity.onFragmentInteraction("Chat", intent);
                            }

                            // A failed getShop leaves the new conversation unstored and sends no
                            // Chat interaction.
                            @Override
                            public void onFailure(int statusCode, String response) {
                            }
                        });
                    }

                    // A failed createConversation ends the flow, and getShop is never called.
                    @Override
                    public void onFailure(int statusCode, String response) {

                    }
                });

                return true;

            case "io.almezo.shop.qr":
                // The QR screen needs a ShopID; without one the case breaks.
                if (shopID != null) {
                    ShopGatheringQrCodeFragment qrCodeFragment = ShopGatheringQrCodeFragment.newInstance(shopID);

                    TransitionHelper.with(mManager)
                            .push(qrCodeFragment)
                            .into(R.id.container);

                    return true;
                }

                break;

            case "io.almezo.shop.facepay":
                // Face pay likewise needs only a ShopID and has no login check.
                if (shopID != null) {
                    OrderFacePayFragment facePayFragment = OrderFacePayFragment.newInstance(shopID);

                    TransitionHelper.with(mManager)
                            .push(facePayFragment)
                            .into(R.id.container);

                    return true;
                }

                break;
        }

        // Reached only through a break for a missing extra, or when no case matches.
        return isHandled;
    }

    /**
     * Request-code intents are never handled here.
     */
    @Override
    public boolean onFragmentIntent(Fragment fragment, Intent intent, int requestCode) {
        return false;
    }
}
