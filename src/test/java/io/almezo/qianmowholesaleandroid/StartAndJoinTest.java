/*
 * Robolectric tests for start-up, registration and sign-in, the tab bar, the manage screen's
 * buttons and dialogs, MainActivity's string-keyed onFragmentInteraction dispatch, stored
 * conversations and SignalrService start-up. The AppState statics are process-wide session state
 * that tests set and save directly to simulate logged-out or restarted sessions. Several tests
 * change server data and then build a fresh MainActivity, so the screens load the new data.
 * Dialogs are reached through ShadowDialog.getLatestDialog. Because that returns the last dialog
 * shown, not necessarily a new one, tests compare identity before reading a newly shown dialog.
 */
package io.almezo.qianmowholesaleandroid;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import io.almezo.AppTestBase;
import io.almezo.common.AppState;
import io.almezo.data.DataStore;
import io.almezo.gallery.PhotoViewer;
import io.almezo.manage.GroupPagerFragment;
import io.almezo.manage.ManageCouponsFragment;
import io.almezo.manage.ManageFSendFragment;
import io.almezo.manage.ManageFragment;
import io.almezo.manage.MyAccountFragment;
import io.almezo.manage.SalePagerFragment;
import io.almezo.manage.ShopSettingsFragment;
import io.almezo.manage.ShowShopDetailFragment;
import io.almezo.map.ShopMapFragment;
import io.almezo.map.WebFragment;
import io.almezo.order.delivery.NewOrderSellerPagerFragment;
import io.almezo.qianmowholesaleandroid.login.LoginActivity;
import io.almezo.qianmowholesaleandroid.login.LoginDialogFragment;
import io.almezo.qianmowholesaleandroid.signalr.SignalrService;
import io.almezo.qr.CaptureFragment;
import io.almezo.search.SearchResultFragment;
import io.almezo.shelf.AddProductFragment;
import io.almezo.shelf.ShelfListFragment;
import io.almezo.shop.ShopDetailFragment;
import io.almezo.shop.ShopFavoriteSearchFragment;
import io.almezo.shop.ShopFavoritesFragment;
import io.almezo.shop.ShopProductsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starting the app, signing in, the tab bar, the manage tab's own jobs and MainDelegate's types.
 */
public class StartAndJoinTest extends AppTestBase {

    /**
     * Throws a NullPointerException for a stored user whose shop is null.
     */
    private String shopId() {
        return DataStore.from(activity).GetUser(AppState.Username).shop.apiId;
    }

    private void click(int id) {
        // Looks the id up in the current top fragment, and asserts it was found so a missing
        // button fails clearly instead of with a NullPointerException.
        View view = top().getView().findViewById(id);
        assertNotNull(view);
        view.performClick();
        idle();
    }

    private Dialog dialog() {
        // This may be an older dialog if the last action showed none.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    /** Lets a screen's first answers arrive before the test leaves it. */
    private void settle() {
        // Ten rounds of idle plus a 50 ms sleep give background answers about half a second to
        // post. An interrupt is turned into a test failure.
        for (int i = 0; i < 10; i++) {
            idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Runs whatever was posted during the final sleep.
        idle();
    }

    @Test
    public void registersSignsInAndRefusesAWrongPassword() {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Adds up to four digits from nanoTime, so each run registers a number not used before.
        final String phone = "1380013" + (System.nanoTime() % 10000);
        ((EditText) login.findViewById(R.id.username_et)).setText(phone);
        login.findViewById(R.id.get_code_btn).performClick();
        // The test server records the SMS code, which is read back into the code field.
        waitUntil(() -> sServer.store.smsCodes.containsKey(phone));
        ((EditText) login.findViewById(R.id.password_et)).setText("pw123");
        ((EditText) login.findViewById(R.id.code_et)).setText(sServer.store.smsCodes.get(phone));
        // A successful registration is expected to finish LoginActivity, start MainActivity, and
        // set both AppState.Username and the locally stored user.
        login.findViewById(R.id.register_btn).performClick();
        waitUntil(login::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals(phone, AppState.Username);
        assertNotNull(DataStore.from(login).GetUser(phone));

        // With the session marked logged out, a new login screen tries the same phone again:
        // registering is refused with a toast, and so is logging in with a wrong password.
        AppState.IsLoggedIn = false;
        final LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) again.findViewById(R.id.username_et)).setText(phone);
        ((EditText) again.findViewById(R.id.password_et)).setText("wrong");
        ((EditText) again.findViewById(R.id.code_et)).setText("000000");
        again.findViewById(R.id.register_btn).performClick();
        waitUntil(() -> "该手机号已注册".equals(ShadowToast.getTextOfLatestToast()));
        again.findViewById(R.id.login_btn).performClick();
        waitUntil(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // The screen must stay open and the session stay logged out after the refusal.
        assertFalse(again.isFinishing());
        assertFalse(AppState.IsLoggedIn);
    }

    @Test
    public void signedOutStartGoesToLogin() {
        // With no token or username saved, MainActivity finishes during setup and sends the user
        // to LoginActivity.
        AppState.Token = null;
        AppState.Username = null;
        AppState.save(RuntimeEnvironment.getApplication());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tabsSwitchBetweenOrdersAndManage() {
        startSignedIn();
        assertTrue(top() instanceof ManageFragment);
        activity.findViewById(R.id.tab_order).performClick();
        idle();
        assertTrue(activity.mCurrentFragment instanceof NewOrderSellerPagerFragment);
        activity.findViewById(R.id.tab_manage).performClick();
        idle();
        assertTrue(activity.mCurrentFragment instanceof ManageFragment);
        assertTrue(activity.mCurrentFragment.isVisible());
    }

    @Test
    public void userWithoutShopRegistersOneAndIsRefusedTheOrdersTab() {
        // signIn(false) signs in a user without a shop; a fresh MainActivity is then built for
        // that user.
        signIn(false);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        activity.findViewById(R.id.tab_order).performClick();
        idle();
        // The orders tab is refused with a toast, and the manage tab stays current.
        assertEquals("您还不是商家", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.mCurrentFragment instanceof ManageFragment);

        // The refusal also opens the shop registration form as a dialog.
        final Dialog form = dialog();
        ((EditText) form.findViewById(R.id.name_et)).setText("新商行");
        ((EditText) form.findViewById(R.id.address_et)).setText("二号市场");
        ((EditText) form.findViewById(R.id.phone_et)).setText("13900001111");
        // Clicks the market field until a different dialog becomes the latest, because the picker
        // can only open once its list has loaded.
        waitUntil(() -> {
            form.findViewById(R.id.market_et).performClick();
            return ShadowDialog.getLatestDialog() != form;
        });
        // Confirming the picker must fill the market field before the form itself is confirmed.
        dialog().findViewById(R.id.confirm).performClick();
        assertFalse(((TextView) form.findViewById(R.id.market_et)).getText().toString().isEmpty());
        form.findViewById(R.id.confirm).performClick();
        waitUntil(() -> api("GET", "/user", null).getAsJsonObject().has("shop"));
        JsonObject shop = api("GET", "/user", null).getAsJsonObject().getAsJsonObject("shop");
        assertEquals("新商行", shop.get("name").getAsString());
        // The new shop must reach the local store too, not only the server.
        waitUntil(() -> DataStore.from(activity).GetUser(AppState.Username).shop != null);
    }

    @Test
    public void dashboardShowsBalanceBindsAlipayAndChecksATradeCode() {
        startSignedIn();
        final ManageFragment manage = (ManageFragment) top();
        // The balance text gains its unit suffix once the shop data has loaded.
        waitUntil(() -> ((TextView) manage.getView().findViewById(R.id.balance_tv)).getText().toString().endsWith(" 元"));
        assertWide(manage.getView().findViewById(R.id.total_tv), manage.getView().findViewById(R.id.balance_tv));
        waitUntil(() -> manage.getView().findViewById(R.id.is_bind_layout).getVisibility() == View.GONE
                && manage.getView().findViewById(R.id.not_bind_layout).getVisibility() == View.VISIBLE);

        // With no payment account bound, the not-bound row opens the bind dialog.
        click(R.id.not_bind_layout);
        Dialog bind = dialog();
        ((EditText) bind.findViewById(R.id.alipayAccount)).setText("pay@example.com");
        ((EditText) bind.findViewById(R.id.alipayRealName)).setText("张三");
        bind.findViewById(R.id.confirm_btn).performClick();
        waitUntil(() -> "pay@example.com".equals(((TextView) manage.getView().findViewById(R.id.account_tv)).getText().toString()));
        assertWide(manage.getView().findViewById(R.id.account_tv));
        assertEquals("pay@example.com", api("GET", "/shop/" + shopId(), null).getAsJsonObject().get("alipayAccount").getAsString());

        // A paid face order of 88.0 gets a code from the server, which the apply-code dialog must
        // accept and confirm.
        JsonObject order = new JsonObject();
        order.addProperty("price", 88.0);
        order.addProperty("orderType", "Face");
        String orderId = api("POST", "/shop/" + shopId() + "/orders", order.toString()).getAsJsonObject().get("id").getAsString();
        api("POST", "/order/" + orderId + "/pay", "null");
        String code = api("GET", "/order/" + orderId, null).getAsJsonObject().get("code").getAsString();
        click(R.id.apply_code);
        Dialog apply = dialog();
        ((EditText) apply.findViewById(R.id.et1)).setText(code);
        apply.findViewById(R.id.submit_btn).performClick();
        // A new latest dialog marks the answer; its text must end with the order's total, and the
        // order must now be Confirm.
        waitUntil(() -> ShadowDialog.getLatestDialog() != apply);
        String content = ((TextView) dialog().findViewById(R.id.content)).getText().toString();
        assertTrue(content, content.endsWith(",总价88.0元"));
        assertEquals("Confirm", api("GET", "/order/" + orderId, null).getAsJsonObject().get("status").getAsString());
    }

    @Test
    public void eachManageButtonReachesItsScreen() {
        JsonObject account = new JsonObject();
        signIn(true);
        account.addProperty("alipayAccount", "pay@example.com");
        account.addProperty("alipayName", "张三");
        // Binds a payment account on the server before MainActivity is built, so the bound layout
        // is the one shown.
        api("POST", "/shop/" + api("GET", "/user", null).getAsJsonObject().getAsJsonObject("shop").get("id").getAsString(), account.toString());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ManageFragment manage = (ManageFragment) top();
        waitUntil(() -> manage.getView().findViewById(R.id.is_bind_layout).getVisibility() == View.VISIBLE);
        // Paired by index with screens: button i must open screen i, and a failure reports the
        // expected class name.
        int[] buttons = {R.id.scan_btn, R.id.my_shop_btn, R.id.send_ticket, R.id.send_message, R.id.manage_set_btn,
                R.id.order_count_btn, R.id.group_manage_btn, R.id.action_query, R.id.sale_list_btn};
        Class<?>[] screens = {CaptureFragment.class, ShowShopDetailFragment.class, ManageCouponsFragment.class,
                ManageFSendFragment.class, ShopSettingsFragment.class, NewOrderSellerPagerFragment.class,
                GroupPagerFragment.class, MyAccountFragment.class, SalePagerFragment.class};
        for (int i = 0; i < buttons.length; i++) {
            manage.getView().findViewById(buttons[i]).performClick();
            idle();
            assertTrue(screens[i].getSimpleName(), screens[i].isInstance(top()));
            settle();
            // Popping back to the manage screen keeps its view, and the same button ids, in place
            // for the next round.
            activity.getSupportFragmentManager().popBackStackImmediate();
            idle();
        }
        // The publish button shows a chooser dialog, whose add-product action opens
        // AddProductFragment.
        manage.getView().findViewById(R.id.manage_publish_btn).performClick();
        idle();
        dialog().findViewById(R.id.add_product_action).performClick();
        idle();
        assertTrue(top() instanceof AddProductFragment);
    }

    @Test
    public void logoEnlargesAndLogOutReturnsToLogin() {
        signIn(true);
        JsonObject logo = new JsonObject();
        // Uploads a picture, and sets it as the shop logo through the asset reference built by
        // id().
        logo.add("logoAsset", id(api("POST", "/upload?fileType=Picture", "logo").getAsJsonObject().get("id").getAsString()));
        api("POST", "/shop/" + api("GET", "/user", null).getAsJsonObject().getAsJsonObject("shop").get("id").getAsString(), logo.toString());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ManageFragment manage = (ManageFragment) top();
        // Clicks the logo until a dialog is showing, since the enlarged view can only appear after
        // the logo has loaded.
        waitUntil(() -> {
            manage.getView().findViewById(R.id.logo_image).performClick();
            return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
        });
        dialog().dismiss();

        click(R.id.manage_set_btn);
        click(R.id.action_exit);
        // Confirming exit must finish MainActivity, clear the logged-in flag and start
        // LoginActivity.
        dialog().findViewById(R.id.btn_confirm).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertFalse(AppState.IsLoggedIn);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mainDelegateTypesOpenTheirScreens() {
        startSignedIn();
        String shop = shopId();
        // Each row gives the interaction type, an optional extra key and value, and the fragment
        // class expected on top afterwards; a null key means the intent carries no extra.
        Object[][] cases = {
                {"ShopDetail", "ShopID", shop, ShopDetailFragment.class},
                {"Web", "Url", "about:blank", WebFragment.class},
                {"Search", "Term", "商行", ShopFavoriteSearchFragment.class},
                {"ShopFav", null, null, ShopFavoritesFragment.class},
                {"MultipleSearch", "QueryString", "苹果", SearchResultFragment.class},
                {"Map", "ShopID", shop, ShopMapFragment.class},
                {"ShowCommodity", "ShopID", shop, ShopProductsFragment.class},
                {"EditShelf", null, null, ShelfListFragment.class},
                {"ScanQrCode", null, null, CaptureFragment.class},
        };
        for (Object[] c : cases) {
            Intent intent = new Intent();
            if (c[1] != null) {
                intent.putExtra((String) c[1], (String) c[2]);
            }
            activity.onFragmentInteraction((String) c[0], intent);
            idle();
            assertTrue((String) c[0], ((Class<?>) c[3]).isInstance(top()));
        }

        // The tab bar types are called with a null intent and take effect without idling.
        activity.onFragmentInteraction("HideTabBar", null);
        assertEquals(View.GONE, activity.findViewById(R.id.tab_bar).getVisibility());
        activity.onFragmentInteraction("ShowTabBar", null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tab_bar).getVisibility());

        // Phone starts a dial intent, Login starts LoginActivity for a result, and LoginDialog
        // adds a LoginDialogFragment.
        activity.onFragmentInteraction("Phone", new Intent().putExtra("Number", "13900000000"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        activity.onFragmentInteraction("Login", new Intent());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        activity.onFragmentInteraction("LoginDialog", new Intent());
        idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(""));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("") instanceof LoginDialogFragment);

        ArrayList<String> urls = new ArrayList<>();
        urls.add(sServer.baseUrl() + "/a.png");
        // The photo viewer is expected to appear as a dialog.
        activity.onFragmentInteraction("ShowPhoto", new Intent().putStringArrayListExtra("UrlList", urls));
        idle();
        assertTrue(dialog().isShowing());
    }

    @Test
    public void newChatCreatesAndStoresTheConversation() {
        startSignedIn();
        String shop = shopId();
        // The conversation with the shop must end up in the local conversations table; the first
        // stored row's json is checked for the shop id.
        activity.onFragmentInteraction("NewChat", new Intent().putExtra("ShopID", shop));
        waitUntil(() -> {
            // A fresh helper is opened on each poll, and the cursor is closed before returning.
            Cursor c = new io.almezo.data.DbHelper(activity).getReadableDatabase().rawQuery("SELECT json FROM conversations", null);
            boolean stored = c.moveToFirst() && c.getString(0).contains(shop);
            c.close();
            return stored;
        });
    }

    @Test
    public void serviceRefreshesTheConversations() {
        signIn(true);
        // Keeps the seller's session, so it can be restored after a buyer signs in and opens the
        // conversation.
        String seller = AppState.Token, sellerName = AppState.Username;
        final String shop = api("GET", "/user", null).getAsJsonObject().getAsJsonObject("shop").get("id").getAsString();
        JsonObject chat = new JsonObject();
        chat.add("shop", id(shop));
        signIn(false);  // a buyer opens a conversation with the seller's shop
        api("POST", "/conversation", chat.toString());
        AppState.Token = seller;
        AppState.Username = sellerName;
        // Saves the seller's session to preferences before the statics are cleared.
        AppState.save(RuntimeEnvironment.getApplication());
        AppState.Token = AppState.Username = null;  // a new process after boot: the session only in the preferences
        AppState.IsLoggedIn = false;
        // The boot broadcast is expected to start SignalrService; the started service intent is
        // taken and the service is created and started from it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        Robolectric.buildService(SignalrService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        // The service must restore the session from preferences and fetch the buyer's conversation
        // into the local table.
        waitUntil(() -> {
            Cursor c = new io.almezo.data.DbHelper(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery("SELECT json FROM conversations", null);
            boolean stored = c.moveToFirst() && c.getString(0).contains(shop);
            c.close();
            return stored;
        });
    }

    @Test
    public void receiverStartsTheService() {
        // Destroying the service is expected to send a broadcast scoped to the app's own package.
        Robolectric.buildService(SignalrService.class).create().destroy();
        idle();
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getPackage());
        // The receiver of that broadcast must start SignalrService again.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SignalrService.class.getName(), started.getComponent().getClassName());
    }
}
