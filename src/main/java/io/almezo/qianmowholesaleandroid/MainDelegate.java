/*
 * Routes events from the main activity's fragments to screens and to a fixed chain of feature
 * delegates. String-typed interactions go through onFragmentInteraction, where each recognised
 * type opens a fragment, dialog, photo viewer, dialer or login screen. Intent-based requests go
 * through onFragmentIntent, which offers them to the delegates in registration order until one
 * reports it handled them. The "NewChat" path makes two asynchronous API calls, stores the result
 * and then calls onFragmentInteraction again with type "Chat". The three lifecycle callbacks do
 * nothing.
 */
package io.almezo.qianmowholesaleandroid;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.widget.Toast;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.AppState;
import io.almezo.common.BaseFragment;
import io.almezo.common.FragmentListener;
import io.almezo.common.TransitionHelper;
import io.almezo.data.DataStore;
import io.almezo.gallery.PhotoViewer;
import io.almezo.map.ShopMapFragment;
import io.almezo.map.WebFragment;
import io.almezo.models.Conversation;
import io.almezo.models.Shop;
import io.almezo.qianmowholesaleandroid.delegates.CaptureDelegate;
import io.almezo.qianmowholesaleandroid.delegates.ChatDelegate;
import io.almezo.qianmowholesaleandroid.delegates.ConversationDelegate;
import io.almezo.qianmowholesaleandroid.delegates.DiscoverDelegate;
import io.almezo.qianmowholesaleandroid.delegates.DiscoveryDelegate;
import io.almezo.qianmowholesaleandroid.delegates.ManageDelegate;
import io.almezo.qianmowholesaleandroid.delegates.MapDelegate;
import io.almezo.qianmowholesaleandroid.delegates.MultiCaptureDelegate;
import io.almezo.qianmowholesaleandroid.delegates.OrderDelegate;
import io.almezo.qianmowholesaleandroid.delegates.PersonalDelegate;
import io.almezo.qianmowholesaleandroid.delegates.PostDelegate;
import io.almezo.qianmowholesaleandroid.delegates.SearchDelegate;
import io.almezo.qianmowholesaleandroid.delegates.ShelfDelegate;
import io.almezo.qianmowholesaleandroid.delegates.ShopDelegate;
import io.almezo.qianmowholesaleandroid.login.LoginActivity;
import io.almezo.qianmowholesaleandroid.login.LoginDialogFragment;
import io.almezo.qianmowholesaleandroid.ui.FragmentTransactionHelper;
import io.almezo.qr.CaptureFragment;
import io.almezo.search.SearchResultFragment;
import io.almezo.shelf.ShelfListFragment;
import io.almezo.shop.ShopDetailFragment;
import io.almezo.shop.ShopFavoriteSearchFragment;
import io.almezo.shop.ShopFavoritesFragment;
import io.almezo.shop.ShopProductsFragment;

import java.util.ArrayList;

public class MainDelegate implements FragmentListener {

    public static final String TAG = "MainDelegate";
    /**
     * Ordered chain for onFragmentIntent: the loop stops at the first delegate that returns true,
     * so a delegate earlier in this list takes priority over a later one for the same intent.
     */
    private ArrayList<FragmentListener> mDelegates;
    /**
     * Support fragment manager of the owning activity, used for every push and dialog add in this
     * class except the EditShelf branch.
     */
    private FragmentManager mManager;
    private MainActivity mActivity;

    public MainDelegate(MainActivity activity) {
        mActivity = activity;
        mManager = activity.getSupportFragmentManager();

        // Registration order below is the consultation order in both onFragmentIntent overloads:
        // ManageDelegate first, DiscoverDelegate last.
        mDelegates = new ArrayList<>();
        mDelegates.add(new ManageDelegate(mActivity));
        mDelegates.add(new DiscoveryDelegate(mActivity));
        mDelegates.add(new SearchDelegate(mActivity));
        mDelegates.add(new MapDelegate(mActivity));
        mDelegates.add(new ShopDelegate(mActivity));
        mDelegates.add(new PersonalDelegate(mActivity));
        mDelegates.add(new PostDelegate(mActivity));
        mDelegates.add(new ShelfDelegate(mActivity));
        mDelegates.add(new ConversationDelegate(mActivity));
        mDelegates.add(new ChatDelegate(mActivity));
        mDelegates.add(new OrderDelegate(mActivity));
        mDelegates.add(new MultiCaptureDelegate(mActivity));
        mDelegates.add(new CaptureDelegate(mActivity));


        mDelegates.add(new DiscoverDelegate(mActivity));
    }

    @Override
    public void onFragmentAttached(String type) {
    }

    @Override
    public void onFragmentResumed(String type, Bundle arguments) {
    }

    @Override
    public void onFragmentResumed(BaseFragment fragment, Bundle arguments) {
    }

    /**
     * Each type is tested by its own if rather than else-if, so every check runs for every call;
     * since the literals differ, at most one branch acts. Most branches require a non-null
     * arguments intent. ShopFav, ShowTabBar, HideTabBar, Login, LoginDialog, EditShelf and
     * ScanQrCode run whether or not it is null.
     */
    @Override
    public void onFragmentInteraction(String type, final Intent arguments) {
        Log.i(TAG,"FragmentInteraction: " + type + " @ " + arguments);
        if (type.equals("NewChat") && arguments != null) {
            final String shopID = arguments.getStringExtra("ShopID");
            final String upState = arguments.getStringExtra("UpState");
            final String productID = arguments.getStringExtra("ProductID");
            // The conversation sent to the server carries only a Shop stub holding the shop's API
            // id.
            final Conversation chat = new Conversation();
            chat.shop = new Shop();
            chat.shop.apiId = shopID;
            // The shop id, UpState and ProductID are final locals so the nested anonymous handlers
            // can capture them after this method has returned.
            AlmezoVolleyClient.with(mActivity).createConversation(chat, new AlmezoApiHandler<Conversation>() {
                @Override
                public void onSuccess(int code, final Conversation conversation) {
                    // Second request fetches the full Shop so that the stored conversation holds
                    // shop details instead of the id-only stub.
                    AlmezoVolleyClient.with(mActivity).getShop(shopID, new AlmezoApiHandler<Shop>() {
                        @Override
                        public void onSuccess(int code, Shop shop) {
                            conversation.shop = shop;
                            DataStore.from(mActivity).StoreConversation(conversation);
                            Intent intent = new Intent();
                            intent.putExtra("ID", conversation.ApiID);
                            intent.putExtra("UpState", upState);
                            intent.putExtra("ProductID", productID);
                            // Re-enters this dispatcher with type "Chat", passing the new
                            // conversation's ApiID under "ID" plus the original UpState and
                            // ProductID. Example: NewChat with ShopID "s1" leads to a Chat intent
                            // whose ID is the id the server returned.
                            MainDelegate.this.onFragmentInteraction("Chat", intent);
                        }

                        // If the shop fetch fails, nothing is stored and no chat is opened, and
                        // the user sees no message.
                        @Override
                        public void onFailure(int code, String error) {

                        }
                    });
                }

                @Override
                public void onFailure(int code, String error) {
                    Log.e(TAG, "Error Creating Conversation");
                    // The user sees a short toast only when creating the conversation fails, not
                    // when the later shop fetch fails.
                    Toast.makeText(mActivity, "出错了，请重试", Toast.LENGTH_SHORT).show();
                }
            });
        }

        if (type.equals("ShopDetail") && arguments != null) {
            String ID = arguments.getStringExtra("ShopID");
            // InChat is read as a boolean extra and defaults to false when absent.
            boolean InChat = arguments.getBooleanExtra("InChat", false);
            ShopDetailFragment frag = ShopDetailFragment.newInstance(ID, InChat);
            // Pushed with TransitionHelper into R.id.container, whereas most other branches push
            // through FragmentTransactionHelper.
            TransitionHelper.with(mManager).push(frag).into(R.id.container);
        }

        if (type.equals("Phone") && arguments != null) {
            // Handle Phone
            String number = arguments.getStringExtra("Number");
            // A missing or empty number is skipped. Otherwise, for example, "12345" becomes the
            // URI "tel:12345". ACTION_DIAL only opens the dialer with the number filled in and
            // does not place the call.
            if (number != null && !number.equals("")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
                mActivity.startActivity(intent);
            }
        }
        if (type.equals("Web") && arguments != null) {
            String url = arguments.getStringExtra("Url");
            // The web fragment is created with an empty second argument.
            WebFragment webFrag = WebFragment.newInstance(url, "");
            TransitionHelper.with(mManager).push(webFrag).into(R.id.container);
        }
        if (type.equals("Search") && arguments != null) {
            String term = arguments.getStringExtra("Term");
            Fragment newFrag = ShopFavoriteSearchFragment.newInstance(term);
            FragmentTransactionHelper.from(mManager).push(newFrag);
        }
        if (type.equals("ShopFav")) {
            // Reads the static login flag. Logged-in users get the favourites list; everyone else
            // gets the login dialog instead.
            if (AppState.IsLoggedIn) {
                Fragment newFrag = ShopFavoritesFragment.newInstance();
                FragmentTransactionHelper.from(mManager).push(newFrag);
            } else {
                LoginDialogFragment dialogFragment = LoginDialogFragment.newInstance();
                // The dialog fragment is added with an empty tag and no container id.
                mManager.beginTransaction().add(dialogFragment, "").commit();
            }

        }

        if(type.equals("ShowTabBar")){
            // Forwards to the activity's tab bar delegate, which toggles the bar's visibility.
            mActivity.mTabDelegate.showTabBar();
        }
        if(type.equals("HideTabBar")){
            mActivity.mTabDelegate.hideTabBar();
        }
        if (type.equals("MultipleSearch") && arguments != null) {
            String term = arguments.getStringExtra("QueryString");
            Fragment newFrag = SearchResultFragment.newInstance(term);
            FragmentTransactionHelper.from(mManager).push(newFrag);
        }

        if (type.equals("Map") && arguments != null) {
            String shopID = arguments.getStringExtra("ShopID");
            Fragment newFrag = ShopMapFragment.newInstance(shopID);
            FragmentTransactionHelper.from(mManager).push(newFrag);
        }

        if (type.equals("ShowPhoto") && arguments != null) {
            ArrayList<String> urlList = arguments.getStringArrayListExtra("UrlList");
            // With no "Index" extra the viewer starts at position 0, the first URL in the list.
            int index = arguments.getIntExtra("Index", 0);

            PhotoViewer.with(mActivity).show(urlList, index);

        }
        if (type.equals("ShowPhotoLocal") && arguments != null) {
            String path = arguments.getStringExtra("LocalPath");

            PhotoViewer.with(mActivity).showLocal(path);

        }

        if (type.equals("ShowPhotoBig") && arguments != null) {
            String url = arguments.getStringExtra("RemoteUrl");
            PhotoViewer.with(mActivity).showRemote(url);
        }
        if (type.equals("ShowCommodity") && arguments != null) {
            String ShopID = arguments.getStringExtra("ShopID");
            // InChat is read as a string extra here, while ShopDetail reads a boolean under the
            // same key.
            String InChat = arguments.getStringExtra("InChat");
            Fragment newFrag = ShopProductsFragment.newInstance(ShopID, InChat);
            FragmentTransactionHelper.from(mManager).push(newFrag);
        }
        if (type.equals("Login")) {
            Intent intent = new Intent(mActivity, LoginActivity.class);
            // Uses startActivityForResult with LoginActivity.REQUEST_CODE_LOGIN so the activity's
            // result callback can tell the login result apart from others. The
            // slide-in-from-bottom animation applies to the entering screen, and 0 means no exit
            // animation.
            mActivity.startActivityForResult(intent, LoginActivity.REQUEST_CODE_LOGIN);
            mActivity.overridePendingTransition(R.anim.abc_slide_in_bottom, 0);
        }
        if (type.equals("LoginDialog")) {

            LoginDialogFragment dialogFragment = LoginDialogFragment.newInstance();
            mManager.beginTransaction().add(dialogFragment, "").commit();

        }
        if (type.equals("EditShelf")) {
            ShelfListFragment newFrag = ShelfListFragment.newInstance();
            // Unlike the other pushes, this TransitionHelper is built from the activity rather
            // than from mManager.
            TransitionHelper.with(mActivity).push(newFrag).into(R.id.container);
        }
        if (type.equals("EditUserDetail")) {
            arguments.getStringExtra("UserName");
        }

        if (type.equals("ShopDetailBackGround")) {
            arguments.getStringExtra("UserName");
        }
        if (type.equals("PostShop")) {

        }
        if (type.equals("ScanQrCode")) {
            Fragment fragment = CaptureFragment.newInstance(mActivity);
            FragmentTransactionHelper.from(mManager).push(fragment);
        }
    }

    @Override
    public void onFragmentInteraction(String type, final Fragment sender, final Intent arguments) {
        if (type.equals("ScanQrCode")) {
            CaptureFragment qrFragment = CaptureFragment.newInstance(mActivity);
            if (sender instanceof CaptureFragment.QrScannerDelegate) {
                qrFragment.mDelegate = (CaptureFragment.QrScannerDelegate) sender;
            }
            FragmentTransactionHelper.from(mManager).push(qrFragment);
        }
    }

    /**
     * A null intent, or an intent without an action, returns false without asking any delegate.
     * Otherwise the result is true only if some delegate intercepted the intent.
     */
    @Override
    public boolean onFragmentIntent(Fragment sender, Intent arguments) {
        if (arguments != null) {
            String action = arguments.getAction();
            if (action != null) {
                for (FragmentListener l : mDelegates) {
                    boolean intercepted = l.onFragmentIntent(sender, arguments);
                    if (intercepted) {
                        return true;
                    }
                }
                return false;
            }
        }
        return false;
    }

    @Override
    public boolean onFragmentIntent(Fragment sender, Intent arguments, int request) {
        // Also requires a positive request code. Zero or negative codes return false before any
        // delegate is asked.
        if (arguments != null && request > 0) {
            String action = arguments.getAction();
            if (action != null) {
                for (FragmentListener l : mDelegates) {
                    boolean intercepted = l.onFragmentIntent(sender, arguments, request);
                    if (intercepted) {
                        return true;
                    }
                }
                return false;
            }
        }
        return false;
    }
}
