/*
 * Dispatch happens in the two-argument onFragmentIntent, which reads the ShopID and ProductID
 * extras once and switches on the exact action string. Screen cases build a fragment from the
 * extras, push it with TransitionHelper and return true. Cases that need a shop ID break out and
 * return false when it is missing. Chat and order first check AppState.IsLoggedIn and only show
 * LoginDialogFragment when logged out. Chat then chains two network calls, and only after both
 * succeed does it store the conversation and hand a Chat interaction back to MainActivity.
 */
package io.almezo.qianmowholesaleandroid.delegates;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.AppState;
import io.almezo.common.BaseFragment;
import io.almezo.common.FragmentListener;
import io.almezo.common.TransitionHelper;
import io.almezo.data.DataStore;
import io.almezo.models.Conversation;
import io.almezo.models.Shop;
import io.almezo.order.OrderProductsFragment;
import io.almezo.order.OrderSubmitFragment;
import io.almezo.qianmowholesaleandroid.MainActivity;
import io.almezo.qianmowholesaleandroid.R;
import io.almezo.qianmowholesaleandroid.login.LoginDialogFragment;
import io.almezo.search.SearchProductDetailFragment;
import io.almezo.search.SearchResultFragment;
import io.almezo.shop.ShopDetailFragment;
import io.almezo.shop.ShopProductsFragment;

/**
 * Routes intents whose action starts with "io.almezo.search" to screens pushed into
 * R.id.container, to the dialer, or to the chat flow. The lifecycle and interaction callbacks do
 * nothing.
 */
public class SearchDelegate implements FragmentListener {
    /**
     * Set once in the constructor; mManager is the activity's support FragmentManager, used for
     * the login dialogs and the order pushes.
     */
    private MainActivity mActivity;
    private FragmentManager mManager;

    public SearchDelegate(MainActivity activity) {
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
     * Returns true once it has pushed a screen, handled a call request, shown the login dialog or
     * started the chat requests; for example "io.almezo.search.shop.detail" without a ShopID extra
     * returns false.
     */
    @Override
    public boolean onFragmentIntent(Fragment fragment, Intent intent) {
        boolean isHandled = false;
        String action = intent.getAction();

        // The action must be non-null, as startsWith is called on it; a matching prefix with no
        // matching case, such as "io.almezo.search.other", still ends as false.
        if (!action.startsWith("io.almezo.search"))
            return isHandled;

        String shopID = intent.getStringExtra("ShopID");
        String productID = intent.getStringExtra("ProductID");

        switch (action) {
            case "io.almezo.search.search":
                String query = intent.getStringExtra("QueryString");

                SearchResultFragment resultFrag = SearchResultFragment.newInstance(query);

                TransitionHelper.with(mActivity)
                        .push(resultFrag)
                        .into(R.id.container);

                return true;

            case "io.almezo.search.shop.detail":
                if (shopID != null) {
                    ShopDetailFragment detailFrag = ShopDetailFragment.newInstance(shopID, false);

                    TransitionHelper.with(mActivity)
                            .push(detailFrag)
                            .into(R.id.container);

                    return true;
                }

                break;

            case "io.almezo.search.product":
                // ProductID is passed unchecked, so a missing extra reaches newInstance as null;
                // the second argument is always an empty string here.
                SearchProductDetailFragment proDetailFrag = SearchProductDetailFragment.newInstance(productID, "");
                TransitionHelper.with(mActivity)
                        .push(proDetailFrag)
                        .into(R.id.container);

                return true;

            case "io.almezo.search.call":
                String number = intent.getStringExtra("Number");

                // A number such as 12345 becomes tel:12345, and ACTION_DIAL only opens the dialer
                // with it filled in, placing no call; a null or empty number opens nothing, yet
                // true is still returned.
                if (!TextUtils.isEmpty(number)) {
                    Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));

                    mActivity.startActivity(callIntent);
                }

                return true;

            case "io.almezo.search.shop.products":
                if (shopID != null) {
                    ShopProductsFragment spf = ShopProductsFragment.newInstance(shopID, "");

                    TransitionHelper.with(mActivity)
                            .push(spf)
                            .into(R.id.container);

                    return true;
                }
                break;

            case "io.almezo.search.chat":
                // When logged out, the dialog is shown and true is returned, so this chat request
                // is not carried on after login.
                if (!AppState.IsLoggedIn) {
                    LoginDialogFragment loginDialogFragment = LoginDialogFragment.newInstance();
                    // The dialog is added with an empty tag, and commit schedules the transaction
                    // rather than running it at once.
                    mManager.beginTransaction().add(loginDialogFragment, "").commit();
                    return true;
                }

                String upState = intent.getStringExtra("UpState");
                // The conversation sent to the server carries a Shop that holds only shopID as its
                // apiId.
                final Conversation chat = new Conversation();
                chat.shop = new Shop();
                chat.shop.apiId = shopID;

                // The call returns before either request completes, so the true below only means
                // the requests were started.
                AlmezoVolleyClient.with(mActivity).createConversation(chat, new AlmezoApiHandler<Conversation>() {
                    @Override
                    public void onSuccess(int statusCode, final Conversation conversation) {
                        AlmezoVolleyClient.with(mActivity).getShop(shopID, new AlmezoApiHandler<Shop>() {
                            @Override
                            public void onSuccess(int statusCode, Shop response) {
                                // The Shop from getShop replaces the conversation's shop before
                                // storing, so DataStore keeps the fetched shop with it.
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

            case "io.almezo.search.order":
                // Order needs both a shop ID and a login, checked in that order; without a ShopID
                // the login dialog is never shown.
                if (shopID != null) {

                    if (!AppState.IsLoggedIn) {
                        LoginDialogFragment frag = LoginDialogFragment.newInstance();
                        mManager.beginTransaction().add(frag, "").commit();
                        return true;
                    }

                    OrderSubmitFragment submitFragment = OrderSubmitFragment.newInstance(shopID);

                    TransitionHelper.with(mManager)
                            .push(submitFragment)
                            .into(R.id.container);

                    return true;
                }
                break;

            case "io.almezo.search.order.products":
                // Unlike the order case, the product list is pushed without a login check.
                if (shopID != null) {
                    OrderProductsFragment orderFragment = OrderProductsFragment.newInstance(shopID, "");

                    TransitionHelper.with(mManager)
                            .push(orderFragment)
                            .into(R.id.container);

                    return true;
                }
                break;
        }

        // Reached after a case breaks for a missing ShopID, or when no case matches the action.
        return isHandled;
    }

    @Override
    public boolean onFragmentIntent(Fragment fragment, Intent intent, int requestCode) {
        return false;
    }
}
