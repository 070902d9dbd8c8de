/*
 * Drives the seller's manage screens end to end under Robolectric. Each test signs a seller in and
 * starts MainActivity through AppTestBase, then reaches a screen by a tap or by an Intent handed
 * to send. It acts on the screen through views, dialogs, toasts and a simulated gallery answer.
 * Server answers arrive on the main looper, so checks go through waitUntil, and results are read
 * back both on screen and from the server through api() or its store. Failures are produced by
 * taking the shop out of the store, by an unknown token or by stopping the request queue.
 */
package io.almezo.manage;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

import io.almezo.AppTestBase;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.AppState;
import io.almezo.data.DataStore;
import io.almezo.qianmowholesaleandroid.MainActivity;
import io.almezo.qr.ShopGatheringQrCodeFragment;
import io.almezo.qr.ShopQrCodeFragment;
import io.almezo.shelf.AddProductFragment;
import io.almezo.shop.ShopReviewsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The manage area's screens as a seller uses them: account and flows, discounts, coupons, member
 * spending, recharge tiers and the recharge application, the sale lists, members, group messages,
 * shop settings and the shop preview.
 */
public class ManageScreensTest extends AppTestBase {

    /**
     * The shop id comes from the user that signIn saved in DataStore, so it works only after the
     * seller is signed in.
     */
    private String shop() {
        return DataStore.from(activity).GetUser(AppState.Username).shop.apiId;
    }

    private JsonObject shopJson() {
        return api("GET", "/shop/" + shop(), null).getAsJsonObject();
    }

    /**
     * Fails the test at once when the id is missing from the fragment's view, instead of a later
     * NullPointerException.
     */
    private View view(Fragment f, int id) {
        View v = f.getView().findViewById(id);
        assertNotNull(v);
        return v;
    }

    /**
     * Clicks in whichever screen is on top, then idles so that any transaction or dialog the click
     * starts takes effect.
     */
    private void click(int id) {
        view(top(), id).performClick();
        idle();
    }

    private String text(Fragment f, int id) {
        return ((TextView) view(f, id)).getText().toString();
    }

    /**
     * The newest dialog Robolectric has seen, which may be one already dismissed.
     */
    private Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        return d;
    }

    private void fill(Dialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    /** Lets a frame pass (layout), then counts the list's rows. */
    private int rows(Fragment f, int listId) {
        // Idling through 20 ms of looper time lets posted layout work run before the count is
        // taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        RecyclerView list = (RecyclerView) view(f, listId);
        // -1 means the adapter is not set yet, which never equals a count a test waits for.
        return list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    private View row(Fragment f, int listId, int position, int id) {
        RecyclerView list = (RecyclerView) view(f, listId);
        // The list is laid out at full screen size so that the holder at the position exists; a
        // position outside the laid-out rows has no holder, and the call would fail.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    /** An order at the signed-in seller's shop by the user of the token, paid. */
    private void paidOrder(String shopId, double price) {
        // The order is created for the user of the current token and paid at once, so it counts as
        // spending at the shop.
        JsonObject order = new JsonObject();
        order.addProperty("price", price);
        order.addProperty("orderType", "Face");
        String id = api("POST", "/shop/" + shopId + "/orders", order.toString()).getAsJsonObject().get("id").getAsString();
        api("POST", "/order/" + id + "/pay", "null");
    }

    /** Another user, registered and signed in at the stand-in only, who pays an order at the shop. */
    private void otherBuyer(String shopId, String phone) {
        // The seller's token is saved here and put back at the end, because api() signs each call
        // with AppState.Token.
        String seller = AppState.Token;
        api("GET", "/acc/code?phone=" + phone, null);
        JsonObject reg = new JsonObject();
        reg.addProperty("username", phone);
        reg.addProperty("password", "pw");
        reg.addProperty("confirmPassword", "pw");
        reg.addProperty("code", sServer.store.smsCodes.get(phone));
        api("POST", "/acc/reg", reg.toString());
        // The buyer signs in only at the server; the app and DataStore still hold the seller.
        AppState.Token = api("POST", "/acc/login", "{\"username\":\"" + phone + "\",\"password\":\"pw\"}")
                .getAsJsonObject().get("token").getAsString();
        paidOrder(shopId, 10);
        AppState.Token = seller;
    }

    private String product(String name) {
        return product(new JsonObject(), name);
    }

    /** Publishes a product from the given body (e.g. with productType or shelf) plus name, price, stock and picture. */
    private String product(JsonObject p, String name) {
        // A picture is uploaded first, because the product is sent with the returned asset id.
        String asset = api("POST", "/upload?fileType=Picture", "\"picture\"").getAsJsonObject().get("id").getAsString();
        p.addProperty("name", name);
        p.addProperty("price", 3.5);
        p.addProperty("num", 100);
        p.addProperty("unit", "斤");
        p.add("asset", id(asset));
        // Returns the new product's id, which tests read back from the server.
        return api("POST", "/shop/" + shop() + "/products", p.toString()).getAsJsonObject().get("id").getAsString();
    }

    /** Taps the button that opens the gallery, and answers the gallery with a small picture. */
    private void pick(Fragment f, int buttonId) throws Exception {
        view(f, buttonId).performClick();
        idle();
        // The tap must have asked for an activity result; its request intent is answered below.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(asked);
        // A tiny 8x8 PNG in the cache directory is the picked image.
        File file = new File(activity.getCacheDir(), "pic" + System.nanoTime() + ".png");
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        ArrayList<String> images = new ArrayList<>();
        images.add(file.getPath());
        // The answer carries the file path in an "Images" string list extra, with RESULT_OK.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("Images", images));
        idle();
    }

    /** The user leaves the app briefly and comes back to it. */
    private void leaveAndReturn() {
        // Pause, then resume, as when the user switches away and back; the idle lets the resume's
        // work run.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        idle();
    }

    /** Lets the answers still under way arrive. */
    private void settle() throws InterruptedException {
        // Ten rounds of a 50 ms sleep and an idle, about half a second, so late answers land and
        // show any wrong effect.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            idle();
        }
    }

    /** Pulls the list to refresh while the stand-in knows no such shop: the spinner must stop. */
    private void failingPull(final Fragment f) throws Exception {
        String id = shop();
        // While the shop is out of the store its lists are refused; the finally puts it back even
        // if the wait fails.
        JsonObject shop = sServer.store.remove("shops", id);
        try {
            pull(f);
            // The spinner must stop on the failed answer, not stay on.
            waitUntil(() -> !spinning(f));
        } finally {
            sServer.store.table("shops").put(id, shop);
        }
    }

    /** Opens the add-tier dialog once the recharge cap has arrived (before, every amount is refused). */
    private Dialog rechargeDialog(final int addButton) {
        // Until the cap has arrived the dialog's hint lacks its prefix, so each round opens the
        // dialog, checks the hint and dismisses the dialog if it is not ready.
        waitUntil(() -> {
            click(addButton);
            boolean ready = ((TextView) dialog().findViewById(R.id.recharge_hint)).getText().toString().startsWith("注：");
            if (!ready) dialog().dismiss();
            return ready;
        });
        Dialog d = dialog();
        // 100 and 10 make the tier that the recharge tests read back.
        fill(d, R.id.recharge_bum_et, "100");
        fill(d, R.id.present_num, "10");
        return d;
    }

    /** Pulls the screen's list down, as a user does to refresh it. */
    private void pull(Fragment f) throws Exception {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) view(f, R.id.swipeRefreshLayout);
        // The refresh listener is private in SwipeRefreshLayout, so it is read by reflection and
        // called with the spinner already on, as after a real pull.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        idle();
    }

    private boolean spinning(Fragment f) {
        return ((SwipeRefreshLayout) view(f, R.id.swipeRefreshLayout)).isRefreshing();
    }

    /** Scrolls the list to its top and then to its end, which asks for the next page. */
    private void scrollToEnd(Fragment f, int listId) {
        RecyclerView list = (RecyclerView) view(f, listId);
        // Going to the top first makes the second scroll always move, so onScrolled runs even if
        // the list already sat at its end.
        list.scrollBy(0, -100000);
        list.scrollBy(0, 100000);
        idle();
    }

    /** Lets a frame pass, then tells whether the list shows no rows, neither in its data nor on screen. */
    private boolean empty(Fragment f, int listId) {
        // Both checks are needed: the adapter can report no rows while old row views still sit on
        // screen.
        return rows(f, listId) == 0 && ((RecyclerView) view(f, listId)).getChildCount() == 0;
    }

    /**
     * A paid order of 50 must show as the account's remainder and as a single flow of +50.0.
     */
    @Test
    public void accountShowsTheMoneyAndItsFlows() {
        startSignedIn();
        paidOrder(shop(), 50);
        send(new Intent(ManageFragment.ACTION_ACCOUNT));
        final MyAccountFragment account = waitForTop(MyAccountFragment.class);
        // Both the remainder and the withdraw hint must be filled before the test moves on.
        waitUntil(() -> text(account, R.id.remain_tv).equals("50.0 元") && !text(account, R.id.withdraw_hint_tv).isEmpty());
        click(R.id.action_flows);
        final ManageFlowsFragment flows = waitForTop(ManageFlowsFragment.class);
        waitUntil(() -> rows(flows, R.id.flows_list) == 1);
        assertEquals("+50.0", ((TextView) row(flows, R.id.flows_list, 0, R.id.flows_sum_tv)).getText().toString());
    }

    /**
     * A discount added through the dialog shows as one row; deleting it from its own dialog
     * empties both the list and the server's list.
     */
    @Test
    public void discountsAreListedAddedAndDeleted() {
        startSignedIn();
        send(new Intent(ManageFragment.ACTION_PRIVILEGE));
        final ManagePrivilegeFragment screen = waitForTop(ManagePrivilegeFragment.class);
        click(R.id.action_add_privilege);
        Dialog add = dialog();
        fill(add, R.id.min_price_et, "100");
        fill(add, R.id.discount_et, "10");
        add.findViewById(R.id.confirm).performClick();
        waitUntil(() -> rows(screen, R.id.privilege_list) == 1);
        // The dialog's 100 and 10 come back each formatted with one decimal.
        assertEquals("满100.0减10.0", ((TextView) row(screen, R.id.privilege_list, 0, R.id.privilege_content_tv)).getText().toString());
        row(screen, R.id.privilege_list, 0, R.id.privilege_item).performClick();
        dialog().findViewById(R.id.delete_btn).performClick();
        waitUntil(() -> rows(screen, R.id.privilege_list) == 0);
        assertEquals(0, api("GET", "/shop/" + shop() + "/discounts", null).getAsJsonObject().getAsJsonArray("items").size());
    }

    /**
     * One coupon is created through the API already expired, the other through the dialog with a
     * date set in the picker.
     */
    @Test
    public void couponsAreAddedAndAnExpiredOneDeleted() {
        startSignedIn();
        api("POST", "/shop/" + shop() + "/coupons", "{\"price\":5,\"minPrice\":50,\"expiredTime\":\"2020-1-1\"}");
        send(new Intent(ManageFragment.ACTION_COUPON).putExtra("ShopID", shop()));
        final ManageCouponsFragment screen = waitForTop(ManageCouponsFragment.class);
        waitUntil(() -> rows(screen, R.id.coupon_list) == 1);
        click(R.id.action_add_coupon);
        Dialog add = dialog();
        fill(add, R.id.privilege_price, "10");
        fill(add, R.id.min_price, "100");
        add.findViewById(R.id.expire_time).performClick();
        idle();
        // The expiry field opens a date picker, so the date is set there and confirmed.
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2099, 0, 1);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        add.findViewById(R.id.confirm).performClick();
        waitUntil(() -> rows(screen, R.id.coupon_list) == 2);
        assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
        // The expired coupon's row is the one that has a layout_coupon_lose view; if row 0 lacks
        // it, the expired coupon is row 1.
        int lost = row(screen, R.id.coupon_list, 0, R.id.layout_coupon_lose) != null ? 0 : 1;
        row(screen, R.id.coupon_list, lost, R.id.layout_coupon_lose).performClick();
        dialog().findViewById(R.id.delete_btn).performClick();
        waitUntil(() -> rows(screen, R.id.coupon_list) == 1);
        JsonArray left = api("GET", "/shop/" + shop() + "/coupons", null).getAsJsonObject().getAsJsonArray("items");
        // Only the coupon added through the dialog is left on the server, with the picked expiry.
        assertEquals("2099-1-1", left.get(0).getAsJsonObject().get("expiredTime").getAsString());
    }

    /**
     * A lone dot must be refused before any request, and a zero price that the server refuses must
     * show the failure toast, not the success one.
     */
    @Test
    public void aCouponWithALoneDotIsRefusedAndOneTheServerRefusesIsNotTakenAsAdded() {
        startSignedIn();
        send(new Intent(ManageFragment.ACTION_COUPON).putExtra("ShopID", shop()));
        waitForTop(ManageCouponsFragment.class);
        click(R.id.action_add_coupon);
        Dialog add = dialog();
        fill(add, R.id.privilege_price, ".");
        fill(add, R.id.min_price, "100");
        add.findViewById(R.id.expire_time).performClick();
        idle();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        add.findViewById(R.id.confirm).performClick();
        // Checked with no waiting, since the refusal happens on the tap itself.
        assertEquals("请输入正确数字", ShadowToast.getTextOfLatestToast());
        fill(add, R.id.privilege_price, "0");
        add.findViewById(R.id.confirm).performClick();
        // The zero goes to the server, so the failure toast has to be waited for.
        waitUntil(() -> "添加失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Eleven coupons give one full page of 10 and a second page of one, as the row counts below
     * show. In turn: a refused first load must stop the spinner, a pull then loads, a failed next
     * page shows a toast, a later scroll still loads that page, and a pull after all coupons are
     * gone clears the list.
     */
    @Test
    public void couponListStopsItsSpinnerPagesAgainAfterAFailureAndEmpties() throws Exception {
        startSignedIn();
        final String id = shop();
        for (int i = 0; i < 11; i++) {
            api("POST", "/shop/" + id + "/coupons", "{\"price\":5,\"minPrice\":50,\"expiredTime\":\"2099-1-1\"}");
        }
        JsonObject saved = sServer.store.remove("shops", id);  // while the shop is gone its lists are refused
        send(new Intent(ManageFragment.ACTION_COUPON).putExtra("ShopID", id));
        final ManageCouponsFragment screen = waitForTop(ManageCouponsFragment.class);
        waitUntil(() -> !spinning(screen));
        sServer.store.table("shops").put(id, saved);
        pull(screen);
        waitUntil(() -> rows(screen, R.id.coupon_list) == 10);
        sServer.store.remove("shops", id);
        final int toasts = ShadowToast.shownToastCount();
        // The shop is gone again, so this page request fails and a toast is shown.
        scrollToEnd(screen, R.id.coupon_list);
        waitUntil(() -> ShadowToast.shownToastCount() > toasts);
        sServer.store.table("shops").put(id, saved);
        scrollToEnd(screen, R.id.coupon_list);
        // The failed page did not end paging: the next scroll brings in the eleventh coupon.
        waitUntil(() -> rows(screen, R.id.coupon_list) == 11);
        // Removing the coupons straight from the store leaves the shop in place, so the pull
        // succeeds with no items.
        sServer.store.table("coupons").values().removeIf(c -> id.equals(c.get("_shop").getAsString()));
        pull(screen);
        waitUntil(() -> empty(screen, R.id.coupon_list));
    }

    /**
     * A paid order of 30 is listed for the seller as a member, the total shows the same, and 20
     * added through the dialog brings the server's amount to 50.
     */
    @Test
    public void memberSpendingListsOrdersAndTakesAnAddedAmount() {
        startSignedIn();
        paidOrder(shop(), 30);
        send(new Intent(ManageFragment.ACTION_VIP_EXPENSE).putExtra("ShopID", shop()).putExtra("UserName", AppState.Username));
        final ManageVipExpenseFragment screen = waitForTop(ManageVipExpenseFragment.class);
        waitUntil(() -> rows(screen, R.id.expense_list) == 1);
        assertEquals("30.0元", ((TextView) row(screen, R.id.expense_list, 0, R.id.expense_price_tv)).getText().toString());
        assertEquals("30.0 元", text(screen, R.id.expense_amount_tv));
        // Both amount views must get width at full layout size.
        assertWide(view(screen, R.id.expense_amount_tv), view(screen, R.id.remain_tv));
        click(R.id.action_add);
        fill(dialog(), R.id.price_et, "20");
        dialog().findViewById(R.id.confirm_btn).performClick();
        final String path = "/shop/consumes?shopId=" + shop() + "&username=" + AppState.Username;
        // 30 from the order plus the added 20.
        waitUntil(() -> api("GET", path, null).getAsJsonObject().get("amount").getAsDouble() == 50.0);
    }

    /**
     * The same paging checks as for coupons, on both spending screens, with a refused token as the
     * failure.
     */
    @Test
    public void spendingListsStopTheirSpinnerPageAgainAfterAFailureAndEmpty() throws Exception {
        startSignedIn();
        final String id = shop(), seller = AppState.Token;
        for (String action : new String[]{ManageFragment.ACTION_VIP_EXPENSE, "io.almezo.shop.expense"}) {
            // Eleven orders per round. The first round ends by deleting the shop's orders, so the
            // second round also starts from eleven.
            for (int i = 0; i < 11; i++) paidOrder(id, 1);
            AppState.Token = "gone";  // the stand-in refuses an unknown token
            send(new Intent(action).putExtra("ShopID", id).putExtra("UserName", AppState.Username));
            // The screen is taken as whatever send put on top, so both actions go through the same
            // checks.
            final Fragment screen = top();
            waitUntil(() -> !spinning(screen));
            AppState.Token = seller;
            pull(screen);
            waitUntil(() -> rows(screen, R.id.expense_list) == 10);
            AppState.Token = "gone";
            final int toasts = ShadowToast.shownToastCount();
            scrollToEnd(screen, R.id.expense_list);
            waitUntil(() -> ShadowToast.shownToastCount() > toasts);
            AppState.Token = seller;
            scrollToEnd(screen, R.id.expense_list);
            waitUntil(() -> rows(screen, R.id.expense_list) == 11);
            sServer.store.table("orders").values().removeIf(o -> id.equals(o.get("_shop").getAsString()));
            pull(screen);
            waitUntil(() -> empty(screen, R.id.expense_list));
        }
    }

    /**
     * The double discount is switched on through the API first, so the checkbox must come up
     * checked; unticking it must turn it off on the server.
     */
    @Test
    public void rechargeTiersAreAddedAndDeletedAndTheDoubleDiscountToggled() {
        startSignedIn();
        api("POST", "/shop/" + shop() + "/useDiscount", "{\"isUseDiscount\":true}");
        send(new Intent(ManageFragment.ACTION_RECHARGE).putExtra("ShopID", shop()));
        final ManageRechargeFragment screen = waitForTop(ManageRechargeFragment.class);
        final CheckBox twice = (CheckBox) view(screen, R.id.is_double_privilege);
        waitUntil(twice::isChecked);
        twice.performClick();
        waitUntil(() -> !shopJson().get("isUseDiscount").getAsBoolean());
        // The dialog comes filled with 100 and 10 by rechargeDialog.
        rechargeDialog(R.id.action_add_recharge).findViewById(R.id.confirm).performClick();
        waitUntil(() -> rows(screen, R.id.list) == 1);
        assertEquals("充值100元，送10元", ((TextView) row(screen, R.id.list, 0, R.id.content)).getText().toString());
        row(screen, R.id.list, 0, R.id.item_layout).performClick();
        dialog().findViewById(R.id.delete_btn).performClick();
        waitUntil(() -> rows(screen, R.id.list) == 0);
        assertEquals(0, api("GET", "/shop/" + shop() + "/prepaids", null).getAsJsonObject().getAsJsonArray("items").size());
    }

    /**
     * A tier exists before the screen opens with the shop removed, so the first load fails and
     * must stop the spinner.
     */
    @Test
    public void rechargeTiersStopTheSpinnerEmptyOnRefreshAndRefuseAnAmountTooLong() throws Exception {
        startSignedIn();
        String id = shop();
        String tier = api("POST", "/shop/" + id + "/prepaids", "{\"price\":100,\"appendPrice\":10}").getAsJsonObject().get("id").getAsString();
        JsonObject saved = sServer.store.remove("shops", id);  // while the shop is gone its lists are refused
        send(new Intent(ManageFragment.ACTION_RECHARGE).putExtra("ShopID", id));
        final ManageRechargeFragment screen = waitForTop(ManageRechargeFragment.class);
        waitUntil(() -> !spinning(screen));
        sServer.store.table("shops").put(id, saved);
        pull(screen);
        waitUntil(() -> rows(screen, R.id.list) == 1);
        // Deleted on the server, so the next pull must clear the shown row.
        api("DELETE", "/prepaid/" + tier, null);
        pull(screen);
        waitUntil(() -> empty(screen, R.id.list));
        Dialog d = rechargeDialog(R.id.action_add_recharge);
        // Eleven digits replace the 100, and the amount is refused with a toast on the tap.
        fill(d, R.id.recharge_bum_et, "99999999999");
        d.findViewById(R.id.confirm).performClick();
        assertEquals("请根据注释输入正确金额", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Picking both pictures shows both flow views and leaves the agreement ticked.
     */
    @Test
    public void applyingForMemberRechargeSendsPicturesAndTierThenWaits() throws Exception {
        startSignedIn();
        send(new Intent(ManageFragment.ACTION_APPLY).putExtra("ShopID", shop()));
        final ApplyRechargeFragment screen = waitForTop(ApplyRechargeFragment.class);
        pick(screen, R.id.licence_img);
        pick(screen, R.id.idcard_img);
        waitUntil(() -> view(screen, R.id.flow).getVisibility() == View.VISIBLE && view(screen, R.id.flow2).getVisibility() == View.VISIBLE);
        assertTrue(((CheckBox) view(screen, R.id.is_agree_checkbox)).isChecked());
        String token = AppState.Token;
        // With a bad token the submission fails with the failure toast; the saved token is then
        // restored and the same submission succeeds.
        AppState.Token = "expired";
        rechargeDialog(R.id.action_submit).findViewById(R.id.confirm).performClick();
        waitUntil(() -> "申请失败，请与客服联系".equals(ShadowToast.getTextOfLatestToast()));
        AppState.Token = token;
        rechargeDialog(R.id.action_submit).findViewById(R.id.confirm).performClick();
        // Success replaces the screen with the waiting one, and one tier and one application are
        // stored for the shop.
        waitForTop(WaitingApplyFragment.class);
        assertEquals(1, api("GET", "/shop/" + shop() + "/prepaids", null).getAsJsonObject().getAsJsonArray("items").size());
        assertEquals(1, sServer.store.all("prepaidApplies", a -> shop().equals(a.get("_shop").getAsString())).size());
        activity.onBackPressed();
        idle();
        assertTrue(top() instanceof ManageFragment);
    }

    /**
     * A picture is picked on two screens, and each screen is left at once, so the uploads answer
     * after their screens are gone.
     */
    @Test
    public void picturesUploadedAfterTheirScreenIsLeftAreDropped() throws Exception {
        startSignedIn();
        int files = sServer.store.files.size();
        send(new Intent(ManageFragment.ACTION_APPLY).putExtra("ShopID", shop()));
        pick(waitForTop(ApplyRechargeFragment.class), R.id.licence_img);
        activity.getSupportFragmentManager().popBackStackImmediate();
        send(new Intent(ManageFragment.ACTION_MANAGE_FSEND).putExtra("ShopID", shop()));
        click(R.id.img_bar);
        pick(top(), R.id.fsend_img);
        activity.getSupportFragmentManager().popBackStackImmediate();
        // Both uploads still reach the server.
        waitUntil(() -> sServer.store.files.size() == files + 2);
        settle();
        // The late answers must leave the manage screen on top.
        assertTrue(top() instanceof ManageFragment);
    }

    /**
     * A market with no areas is added, and a seller without a shop starts the app, which shows the
     * shop form as a dialog.
     */
    @Test
    public void shopFormStaysSingleOverAResumeTakesAMarketWithoutAreasAndNoStoredUserLogsOut() {
        JsonArray markets = sServer.store.data.getAsJsonArray("markets");
        JsonObject bare = new JsonObject();
        bare.addProperty("id", "3");
        bare.addProperty("name", "西郊市场");
        bare.add("areas", new JsonArray());
        markets.add(bare);
        // With two markets before, [A, B] becomes [A, B, bare], and then B moves to the end: [A,
        // bare, B].
        markets.add(markets.remove(1));
        try {
            signIn(false);
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            idle();
            final Dialog form = dialog();
            leaveAndReturn();
            // Pausing and resuming must not open a second form.
            assertSame(form, ShadowDialog.getLatestDialog());
            // Tapping the market field opens a picker once the markets have arrived; until then
            // the form stays the latest dialog.
            waitUntil(() -> {
                form.findViewById(R.id.market_et).performClick();
                return ShadowDialog.getLatestDialog() != form;
            });
        } finally {
            // The added market is taken out even if the test fails, as the server is shared by
            // every test.
            markets.remove(bare);
        }
        // No user is stored under this name, so a new manage screen finishes the activity.
        AppState.Username = "nobody";
        activity.getSupportFragmentManager().beginTransaction().add(ManageFragment.newInstance(), null).commitNow();
        idle();
        assertTrue(activity.isFinishing());
    }

    /**
     * A published product is recommended and taken down, then republished from the second tab,
     * which opens the add-product screen.
     */
    @Test
    public void saleListsRecommendTakeDownAndRepublish() {
        startSignedIn();
        final String id = product("白菜");
        click(R.id.sale_list_btn);
        final SalePagerFragment pager = waitForTop(SalePagerFragment.class);
        // The pager's two tab fragments must exist before their lists are read.
        waitUntil(() -> pager.getChildFragmentManager().getFragments().size() == 2);
        final List<Fragment> tabs = pager.getChildFragmentManager().getFragments();
        waitUntil(() -> rows(tabs.get(0), R.id.sale_list) == 1);
        row(tabs.get(0), R.id.sale_list, 0, R.id.product_item).performClick();
        dialog().findViewById(R.id.recommend_action).performClick();
        waitUntil(() -> api("GET", "/product/" + id, null).getAsJsonObject().get("isRecommend").getAsBoolean());
        row(tabs.get(0), R.id.sale_list, 0, R.id.product_item).performClick();
        dialog().findViewById(R.id.down_action).performClick();
        // Taking the product down empties the first tab, and it then shows in the second.
        waitUntil(() -> rows(tabs.get(0), R.id.sale_list) == 0);
        ((TabLayout) view(pager, R.id.sliding_tabs)).getTabAt(1).select();
        waitUntil(() -> rows(tabs.get(1), R.id.sale_list) == 1);
        row(tabs.get(1), R.id.sale_list, 0, R.id.product_item).performClick();
        dialog().findViewById(R.id.republish_action).performClick();
        idle();
        assertTrue(top() instanceof AddProductFragment);
    }

    /**
     * The on-sale tab's pull must stop its spinner when the server refuses.
     */
    @Test
    public void aFailedPullOnTheSaleListStopsItsSpinner() throws Exception {
        startSignedIn();
        product("白菜");
        click(R.id.sale_list_btn);
        final SalePagerFragment pager = waitForTop(SalePagerFragment.class);
        waitUntil(() -> pager.getChildFragmentManager().getFragments().size() == 2);
        final Fragment onSale = pager.getChildFragmentManager().getFragments().get(0);
        waitUntil(() -> rows(onSale, R.id.sale_list) == 1);
        failingPull(onSale);
    }

    /**
     * The seller's own order and another buyer's make two members, and a search for the seller's
     * name leaves one row.
     */
    @Test
    public void membersAreListedAndSearchedAndReviewsShown() {
        startSignedIn();
        paidOrder(shop(), 20);
        otherBuyer(shop(), "1370000" + (System.nanoTime() % 10000));
        // The review is put straight into the server's store for this shop and this user.
        sServer.store.add("reviews", "/review", io.almezo.stub.Json.of("content", "货很新鲜", "score", 1,
                "time", io.almezo.stub.Json.now(), "_shop", shop(), "_user", AppState.Username));
        click(R.id.fans_btn);
        final ManageVipFragment screen = waitForTop(ManageVipFragment.class);
        waitUntil(() -> rows(screen, R.id.vip_list) == 2);
        Toolbar toolbar = (Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery(AppState.Username, true);
        // No waiting: the search filters the rows already loaded.
        assertEquals(1, rows(screen, R.id.vip_list));
        activity.getSupportFragmentManager().popBackStackImmediate();
        click(R.id.review_btn);
        final ShopReviewsFragment reviews = waitForTop(ShopReviewsFragment.class);
        waitUntil(() -> rows(reviews, R.id.reviews_list) == 1);
        assertEquals("货很新鲜", ((TextView) row(reviews, R.id.reviews_list, 0, R.id.review_content_tv)).getText().toString());
    }

    /**
     * From a balance of 50, a text message is sent as SMS at its price, then a picture message;
     * exactly two group messages must be stored.
     */
    @Test
    public void groupMessagesGoAsSmsWithTheirPriceAndAsPicture() throws Exception {
        startSignedIn();
        paidOrder(shop(), 50);
        // The stopped queue holds requests back while the screen opens and the first sum tap is
        // made.
        AlmezoVolleyClient.with(activity).getRequestQueue().stop();
        send(new Intent(ManageFragment.ACTION_MANAGE_FSEND).putExtra("ShopID", shop()));
        final ManageFSendFragment host = waitForTop(ManageFSendFragment.class);
        click(R.id.group_sum_action);
        AlmezoVolleyClient.with(activity).getRequestQueue().start();
        ((EditText) view(host, R.id.fsend_content)).setText("新货到了");
        click(R.id.type_msg);
        // Tapped again each round until a dialog appears.
        waitUntil(() -> {
            click(R.id.group_sum_action);
            return ShadowDialog.getLatestDialog() != null;
        });
        dialog().findViewById(R.id.confirm).performClick();
        // After confirming, the send button shows the price.
        waitUntil(() -> text(host, R.id.action_fsend).equals("10.0元 确认发送"));
        ((TextView) view(host, R.id.description)).setText("");
        // The description is cleared and must be filled again after the resume, with the price
        // unchanged.
        leaveAndReturn();
        waitUntil(() -> !text(host, R.id.description).isEmpty());
        assertEquals("10.0元 确认发送", text(host, R.id.action_fsend));
        click(R.id.action_fsend);
        View confirm = dialog().findViewById(R.id.btn_confirm);
        // A second tap is made if the button stays enabled; the remainder of 40 shows that 10 was
        // taken only once.
        for (int i = 0; i < 2; i++) {
            if (confirm.isEnabled()) {
                confirm.performClick();
            }
        }
        waitUntil(() -> !(top() instanceof ManageFSendFragment));
        assertEquals(40.0, api("GET", "/shop/" + shop() + "/money", null).getAsJsonObject().get("remain").getAsDouble(), 0.001);

        // The picture tab's sum tap is likewise made while the queue is stopped.
        AlmezoVolleyClient.with(activity).getRequestQueue().stop();
        send(new Intent(ManageFragment.ACTION_MANAGE_FSEND).putExtra("ShopID", shop()));
        final ManageFSendFragment again = waitForTop(ManageFSendFragment.class);
        click(R.id.img_bar);
        // Index 1 of the host's child fragments is used as the picture tab after img_bar.
        final Fragment img = again.getChildFragmentManager().getFragments().get(1);
        view(img, R.id.group_sum_action).performClick();
        AlmezoVolleyClient.with(activity).getRequestQueue().start();
        int files = sServer.store.files.size();
        pick(again, R.id.fsend_img);
        waitUntil(() -> sServer.store.files.size() > files);
        settle();
        // Sent, and then the screen is left at once; the settle then shows that no extra message
        // is stored.
        view(img, R.id.action_fsend).performClick();
        activity.getSupportFragmentManager().popBackStackImmediate();
        waitUntil(() -> sServer.store.all("groupMessages", m -> shop().equals(m.get("_shop").getAsString())).size() == 2);
        settle();
        assertEquals(2, sServer.store.all("groupMessages", m -> shop().equals(m.get("_shop").getAsString())).size());
    }

    /**
     * Each change is made through its button and dialog and then checked on the server; the
     * visibility switch starts on and is turned off.
     */
    @Test
    public void shopSettingsChangeLogoAddressTelephoneVisibilityAndOpenTheQrCodes() throws Exception {
        startSignedIn();
        click(R.id.manage_set_btn);
        final ShopSettingsFragment screen = waitForTop(ShopSettingsFragment.class);
        // The telephone shown must match the server's.
        waitUntil(() -> text(screen, R.id.phone_tv).equals(shopJson().get("telephone").getAsString()));
        pick(screen, R.id.change_logo_btn);
        waitUntil(() -> shopJson().has("logoAsset"));
        click(R.id.change_address_btn);
        fill(dialog(), R.id.et1, "三号市场C区1号");
        dialog().findViewById(R.id.submit_btn).performClick();
        waitUntil(() -> text(screen, R.id.address_tv).equals("三号市场C区1号"));
        // Both text views must get width at 1080x1920.
        assertWide(view(screen, R.id.address_tv), view(screen, R.id.phone_tv));
        click(R.id.change_fare_btn);
        fill(dialog(), R.id.et1, "13911112222");
        dialog().findViewById(R.id.submit_btn).performClick();
        waitUntil(() -> "13911112222".equals(shopJson().get("telephone").getAsString()));
        assertTrue(((Switch) view(screen, R.id.change_visit_btn)).isChecked());
        click(R.id.change_visit_btn);
        waitUntil(() -> !shopJson().get("isVisit").getAsBoolean());
        click(R.id.shop_qr_code_btn);
        assertTrue(top() instanceof ShopQrCodeFragment);
        activity.getSupportFragmentManager().popBackStackImmediate();
        click(R.id.shop_pay_code_btn);
        assertTrue(top() instanceof ShopGatheringQrCodeFragment);
    }

    /**
     * The logo upload must reach the server after its screen is gone, and leaving the preview
     * early must leave the manage screen on top.
     */
    @Test
    public void settingsAndPreviewLeftBeforeTheServerAnswers() throws Exception {
        startSignedIn();
        click(R.id.manage_set_btn);
        final ShopSettingsFragment screen = waitForTop(ShopSettingsFragment.class);
        pick(screen, R.id.change_logo_btn);
        activity.getSupportFragmentManager().popBackStackImmediate();
        waitUntil(() -> shopJson().has("logoAsset"));
        settle();
        view(top(), R.id.my_shop_btn).performClick();
        // Runs the pending transaction so that the preview is on top when checked.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(top() instanceof ShowShopDetailFragment);
        activity.getSupportFragmentManager().popBackStackImmediate();
        settle();
        assertTrue(top() instanceof ManageFragment);
    }

    /**
     * One product without a shelf and one on a new shelf: the preview lists both under entry 0 and
     * one under the shelf.
     */
    @Test
    public void shopPreviewShowsTheShopItsShelvesAndTheirProducts() throws Exception {
        startSignedIn();
        product("白菜");
        String shelf = api("POST", "/shop/" + shop() + "/shelfs", "{\"name\":\"叶菜\"}").getAsJsonObject().get("id").getAsString();
        JsonObject onShelf = new JsonObject();
        onShelf.add("shelf", id(shelf));
        product(onShelf, "菠菜");
        click(R.id.my_shop_btn);
        final ShowShopDetailFragment screen = waitForTop(ShowShopDetailFragment.class);
        final ListView shelves = (ListView) view(screen, R.id.shelf_list);
        waitUntil(() -> text(screen, R.id.shop_name).equals("测试商行") && rows(screen, R.id.product_list) == 2
                && shelves.getAdapter().getCount() == 2);
        View item = shelves.getAdapter().getView(1, null, shelves);
        assertEquals("叶菜", ((TextView) item.findViewById(R.id.text)).getText().toString());
        // Tapping the shelf narrows the list to its product.
        shelves.performItemClick(item, 1, 1);
        waitUntil(() -> rows(screen, R.id.product_list) == 1);
        assertEquals("菠菜", ((TextView) row(screen, R.id.product_list, 0, R.id.commodity_name_tv)).getText().toString());
        // All products and this shelf again, before either answers: the first answer is dropped.
        shelves.performItemClick(item, 0, 0);
        shelves.performItemClick(item, 1, 1);
        waitUntil(() -> rows(screen, R.id.product_list) == 1);
        settle();
        // The dropped answer for all products must not bring back two rows.
        assertEquals(1, rows(screen, R.id.product_list));
    }

    /**
     * Twelve products give a first page of 10. Exactly 12 rows after a page request and a re-tap
     * of the shelf while the page loads shows that the page was fetched once.
     */
    @Test
    public void shopPreviewAsksForAPageOnceWhenItsShelfIsTappedAgain() throws Exception {
        startSignedIn();
        for (int i = 0; i < 12; i++) product("白菜" + i);
        click(R.id.my_shop_btn);
        final ShowShopDetailFragment screen = waitForTop(ShowShopDetailFragment.class);
        final ListView shelves = (ListView) view(screen, R.id.shelf_list);
        waitUntil(() -> rows(screen, R.id.product_list) == 10);
        RecyclerView list = (RecyclerView) view(screen, R.id.product_list);
        // A list 400 px tall lets the rows scroll, so scrollBy reaches the end.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 400);
        list.scrollBy(0, 100000);  // the next page is asked for
        shelves.performItemClick(shelves, 0, 0);  // the shown shelf tapped again while it loads
        // A small scroll back fires onScrolled once more while the page is still loading.
        list.scrollBy(0, -10);
        waitUntil(() -> rows(screen, R.id.product_list) >= 12);
        settle();
        assertEquals(12, rows(screen, R.id.product_list));
    }

    /**
     * Two group-buy products appear in the open tab; one is confirmed and the other rejected, and
     * each action removes a row.
     */
    @Test
    public void groupBuysAreConfirmedAndCancelled() {
        startSignedIn();
        JsonObject group = new JsonObject();
        group.addProperty("productType", "GroupBuy");
        // deepCopy keeps the shared body free of the first product's fields.
        final String first = product(group.deepCopy(), "团购土豆");
        product(group, "团购萝卜");
        send(new Intent(ManageFragment.ACTION_GROUP_LIST).putExtra("ShopID", shop()));
        final GroupPagerFragment pager = waitForTop(GroupPagerFragment.class);
        waitUntil(() -> !pager.getChildFragmentManager().getFragments().isEmpty());
        final Fragment open = pager.getChildFragmentManager().getFragments().get(0);
        waitUntil(() -> rows(open, R.id.group_list) == 2);
        row(open, R.id.group_list, 1, R.id.product_item).performClick();
        dialog().findViewById(R.id.confirm_group_action).performClick();
        waitUntil(() -> rows(open, R.id.group_list) == 1);
        row(open, R.id.group_list, 0, R.id.product_item).performClick();
        dialog().findViewById(R.id.reject_group_action).performClick();
        waitUntil(() -> rows(open, R.id.group_list) == 0);
        String provider = "/shop/" + shop() + "/provider/products?type=";
        // The provider list of type "4" must start with the first product, and the list of type
        // "5" must hold one product.
        assertEquals(first, api("GET", provider + "4", null).getAsJsonObject().getAsJsonArray("items").get(0).getAsJsonObject().get("id").getAsString());
        assertEquals(1, api("GET", provider + "5", null).getAsJsonObject().getAsJsonArray("items").size());
    }

    /**
     * The open group tab's pull must stop its spinner when the server refuses.
     */
    @Test
    public void aFailedPullOnTheGroupListStopsItsSpinner() throws Exception {
        startSignedIn();
        JsonObject group = new JsonObject();
        group.addProperty("productType", "GroupBuy");
        product(group, "团购土豆");
        send(new Intent(ManageFragment.ACTION_GROUP_LIST).putExtra("ShopID", shop()));
        final GroupPagerFragment pager = waitForTop(GroupPagerFragment.class);
        waitUntil(() -> !pager.getChildFragmentManager().getFragments().isEmpty());
        final Fragment open = pager.getChildFragmentManager().getFragments().get(0);
        waitUntil(() -> rows(open, R.id.group_list) == 1);
        failingPull(open);
    }

    /**
     * An order of 2 of a product, placed by the seller, lists the shop as the buyer, and the
     * contact button dials the shop's telephone.
     */
    @Test
    public void aProductsOrdersAreListedAndTheBuyerDialled() throws Exception {
        startSignedIn();
        String id = product("白菜");
        api("POST", "/shop/" + shop() + "/orders", "{\"orderProducts\":{\"items\":[{\"product\":{\"id\":\"" + id + "\"},\"num\":2}]}}");
        click(R.id.sale_list_btn);
        final SalePagerFragment pager = waitForTop(SalePagerFragment.class);
        waitUntil(() -> pager.getChildFragmentManager().getFragments().size() == 2);
        final Fragment onSale = pager.getChildFragmentManager().getFragments().get(0);
        waitUntil(() -> rows(onSale, R.id.sale_list) == 1);
        row(onSale, R.id.sale_list, 0, R.id.product_item).performClick();
        final int[] pages = {0};
        // Counts order-list requests as they are queued, so extra page requests show up.
        AlmezoVolleyClient.with(activity).getRequestQueue().addRequestEventListener((r, event) -> {
            if (event == com.android.volley.RequestQueue.RequestEvent.REQUEST_QUEUED && r.getUrl().contains("/orders?")) pages[0]++;
        });
        dialog().findViewById(R.id.order_list_action).performClick();
        final WholesaleOrderListFragment orders = waitForTop(WholesaleOrderListFragment.class);
        waitUntil(() -> rows(orders, R.id.order_list) == 1);
        assertEquals("测试商行", ((TextView) row(orders, R.id.order_list, 0, R.id.buyer_name_tv)).getText().toString());
        waitUntil(() -> pages[0] == 2);  // the bottom was in sight: the next page, empty, ends the list
        RecyclerView list = (RecyclerView) view(orders, R.id.order_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 0);  // hidden, then shown again: laid out anew
        row(orders, R.id.order_list, 0, R.id.buyer_name_tv);
        settle();
        // Laying the list out again must not ask for a third page.
        assertEquals(2, pages[0]);
        row(orders, R.id.order_list, 0, R.id.action_contact).performClick();
        idle();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + shopJson().get("telephone").getAsString(), dial.getDataString());
    }
}
