/*
 * Robolectric tests that drive the seller's order screens against the test server behind sServer
 * and api(...). Each test signs in with startSignedIn, seeds products and orders through api
 * calls, then reaches a screen by the tab bar or an intent and waits for it with waitForTop and
 * waitUntil. The row helper forces a RecyclerView layout so that rows exist to inspect. The
 * requests helper counts Volley traffic by URL so that tests can wait on network answers. Most
 * tests end by reading back from the server what the screens sent.
 */
package io.almezo.order;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.Set;

import io.almezo.AppTestBase;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.AppState;
import io.almezo.data.DataStore;
import io.almezo.order.delivery.NewOrderSellerPagerFragment;
import io.almezo.order.delivery.OrderSellerListFragment;
import io.almezo.order.delivery.OrderSellerQmSendListFragment;
import io.almezo.qianmowholesaleandroid.login.LoginActivity;
import io.almezo.stub.Json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The orders tab, face pay at a shop, ordering a shop's products, and the login dialog.
 */
public class OrderScreensTest extends AppTestBase {

    /**
     * Reads the shop id from the locally stored signed-in user, so it needs a signed-in state
     * first; for a user whose shop is null, the .apiId access throws a NullPointerException.
     */
    private String shopId() {
        return DataStore.from(activity).GetUser(AppState.Username).shop.apiId;
    }

    /**
     * Posts one product and returns the id the server assigned. ordersAShopsProducts relies on the
     * stock of 10, which drops to 8 after it orders 2.
     */
    private String publish(String shop) {
        return api("POST", "/shop/" + shop + "/products", Json.of("name", "白菜", "price", 2.5, "maxPrice", 3, "unit", "斤", "num", 10).toString())
                .getAsJsonObject().get("id").getAsString();
    }

    /**
     * A wrong id gives a NullPointerException or a ClassCastException rather than a failed
     * assertion.
     */
    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Waits for the list to hold n rows and lays them out; returns row i. */
    private View row(Fragment f, int listId, final int n, int i) {
        // The fragment must already have a view, or getView() returns null here.
        final RecyclerView list = (RecyclerView) f.getView().findViewById(listId);
        // Keeps waiting while the count differs from n, so a list that overshoots n never
        // satisfies the wait.
        waitUntil(() -> list.getAdapter().getItemCount() == n);
        // Without an explicit measure and layout pass, the list has bound no view holders, and
        // findViewHolderForAdapterPosition would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Gives a NullPointerException if row i does not fit in the 1920-pixel height.
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    /** From now on, counts the app's requests whose URL holds the text: [0] sent, [1] answered. */
    private int[] requests(final String url) {
        // The set makes a request count once when queued, and lets a finished event count only for
        // a request that matched at queue time.
        final Set<Request<?>> sent = new HashSet<>();
        final int[] n = {0, 0};
        // The listener stays registered for the rest of the test. The array is updated in place,
        // so callers read live counts inside waitUntil lambdas.
        AlmezoVolleyClient.with(activity).getRequestQueue().addRequestEventListener((r, event) -> {
            // The match is a plain substring test, so a caller's text such as "/orders?state=0"
            // matches any URL containing it.
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && r.getUrl().contains(url) && sent.add(r)) n[0]++;
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED && sent.contains(r)) n[1]++;
        });
        return n;
    }

    private Fragment ordersTab(Class<? extends Fragment> list) {
        activity.findViewById(io.almezo.qianmowholesaleandroid.R.id.tab_order).performClick();
        idle();
        // The cast assumes the click switched to the orders pager. StartAndJoinTest shows that a
        // user without a shop stays on ManageFragment, where this cast would throw.
        for (Fragment f : ((NewOrderSellerPagerFragment) activity.mCurrentFragment).getChildFragmentManager().getFragments()) {
            if (list.isInstance(f)) return f;
        }
        return null;
    }

    /**
     * Seeds one paid product order and one unpaid face order, so the all list should hold 2 rows
     * and the to-deliver list only the paid one.
     */
    @Test
    public void ordersTabListsByStateAndOpensAnOrder() {
        startSignedIn();
        String shop = shopId();
        JsonObject line = Json.of("product", Json.of("id", publish(shop)), "num", 2);
        JsonObject order = Json.of("orderProducts", Json.of("items", Json.array(java.util.Collections.singletonList(line))));
        // The inner call creates the order, and its id is spliced into the pay URL, with the JSON
        // literal null as body.
        api("POST", "/order/" + api("POST", "/shop/" + shop + "/orders", order.toString()).getAsJsonObject().get("id").getAsString() + "/pay", "null");
        api("POST", "/shop/" + shop + "/orders", Json.of("price", 30, "orderType", "Face").toString());

        activity.findViewById(io.almezo.qianmowholesaleandroid.R.id.tab_order).performClick();
        idle();
        NewOrderSellerPagerFragment pager = (NewOrderSellerPagerFragment) activity.mCurrentFragment;
        Fragment all = null, toDeliver = null;
        for (Fragment f : pager.getChildFragmentManager().getFragments()) {
            if (f instanceof OrderSellerListFragment) all = f;
            if (f instanceof OrderSellerQmSendListFragment) toDeliver = f;
        }
        // The paid order was created first but is read at position 1, so the newer face order is
        // expected at the top.
        View paidRow = row(all, R.id.order_all1, 2, 1);
        assertEquals("未提货", text(paidRow, R.id.order_status_tv));
        row(toDeliver, R.id.order_all1, 1, 0);

        // Clicking a paid order is expected to open OrderSellerConfirmedFragment, whose card and
        // product lists are themselves RecyclerViews read through row.
        paidRow.findViewById(R.id.new_order_item).performClick();
        OrderSellerConfirmedFragment detail = waitForTop(OrderSellerConfirmedFragment.class);
        assertEquals("已付款", text(row(detail, R.id.order_card, 1, 0), R.id.order_status_tv));
        View product = row(detail, R.id.order_products, 1, 0);
        assertEquals("白菜/斤", text(product, R.id.order_product_name_tv));
        // The count shown must match the num of 2 posted in the order line.
        assertEquals("x2", text(product, R.id.order_product_num_tv));
    }

    /**
     * Checks that the detail screen chosen for an order depends on its status: a Review order
     * opens OrderSellerReviewedFragment.
     */
    @Test
    public void aReviewedOrderOpensAsReviewed() {
        startSignedIn();
        String id = api("POST", "/shop/" + shopId() + "/orders", Json.of("price", 30, "orderType", "Face").toString())
                .getAsJsonObject().get("id").getAsString();
        sServer.store.get("orders", id).addProperty("status", "Review");  // no screen writes reviews

        activity.findViewById(io.almezo.qianmowholesaleandroid.R.id.tab_order).performClick();
        idle();
        Fragment all = null;
        for (Fragment f : ((NewOrderSellerPagerFragment) activity.mCurrentFragment).getChildFragmentManager().getFragments()) {
            if (f instanceof OrderSellerListFragment) all = f;
        }
        row(all, R.id.order_all1, 1, 0).findViewById(R.id.new_order_item).performClick();
        OrderSellerReviewedFragment detail = waitForTop(OrderSellerReviewedFragment.class);
        // Confirms the detail received the clicked order's id through its arguments.
        assertEquals(id, detail.getArguments().getString(OrderFragment.ARG_ORDER_ID));
        assertEquals("已评价", text(row(detail, R.id.order_card, 1, 0), R.id.order_status_tv));
    }

    /**
     * Creates six face orders priced 1 to 6 and pays those whose price is divisible by 3, which
     * are 3 and 6.
     */
    @Test
    public void aReusedOrderRowShowsItsOwnStatus() {
        startSignedIn();
        for (int price = 1; price <= 6; price++) {
            String id = api("POST", "/shop/" + shopId() + "/orders", Json.of("price", price, "orderType", "Face").toString()).getAsJsonObject().get("id").getAsString();
            if (price % 3 == 0) api("POST", "/order/" + id + "/pay", "null");
        }
        final RecyclerView list = (RecyclerView) ordersTab(OrderSellerListFragment.class).getView().findViewById(R.id.order_all1);
        waitUntil(() -> list.getAdapter().getItemCount() == 6);
        for (int i = 0; i < 6; i++) {  // one row at a time, so rows leave and come back bound to other orders
            list.scrollToPosition(i);
            // A height of one pixel fits a single row. Each scroll therefore rebinds a recycled
            // holder that last showed a different order, and an unpaid row must still come out
            // with an empty status.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1);
            View r = list.findViewHolderForAdapterPosition(i).itemView;
            // The price text loses its unit suffix and is parsed. For example, 3 % 3 == 0 marks it
            // paid and expects the paid status text, while 4 expects an empty string.
            boolean paid = Integer.parseInt(text(r, R.id.order_price).replace("元", "")) % 3 == 0;
            assertEquals(paid ? "未提货" : "", text(r, R.id.order_status_tv));
        }
    }

    /**
     * Pays one order, so both lists have exactly one row and one empty following page.
     */
    @Test
    public void orderListsStopAskingAtTheirEnd() {
        startSignedIn();
        String shop = shopId();
        JsonObject order = Json.of("orderProducts", Json.of("items", Json.array(java.util.Collections.singletonList(Json.of("product", Json.of("id", publish(shop)), "num", 1)))));
        api("POST", "/order/" + api("POST", "/shop/" + shop + "/orders", order.toString()).getAsJsonObject().get("id").getAsString() + "/pay", "null");
        // The counters are registered before either tab opens, so the first page requests are
        // counted too.
        final int[] all = requests("/orders?state=0"), toDeliver = requests("/orders?state=" + NewOrderSellerPagerFragment.STATE_TO_DELIVER);
        // Both calls click the orders tab; the to-deliver list is taken first, then the all list.
        Fragment toDeliverList = ordersTab(OrderSellerQmSendListFragment.class), allList = ordersTab(OrderSellerListFragment.class);
        // Each pair couples a list fragment with the counter for its own state query.
        for (Object[] tab : new Object[][]{{allList, all}, {toDeliverList, toDeliver}}) {
            final int[] pages = (int[]) tab[1];
            row((Fragment) tab[0], R.id.order_all1, 1, 0);  // the bottom is in sight: the next page is asked for, and is empty
            // Two answers means the first page and the empty page after it.
            waitUntil(() -> pages[1] == 2);

            RecyclerView list = (RecyclerView) ((Fragment) tab[0]).getView().findViewById(R.id.order_all1);
            for (int height : new int[]{0, 1920}) {  // laid out again, e.g. hidden and shown
                list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 1080, height);
            }
            // After the extra layouts, still exactly two requests may have been queued; a third
            // would mean the list kept paging past its end.
            idle();
            assertEquals(2, pages[0]);
        }
    }

    /**
     * Sets a discount rule of minimum 50, minus 10, then opens face pay for the shop by intent.
     */
    @Test
    public void facePayWithDiscountAndExcludedAmount() {
        startSignedIn();
        String shop = shopId();
        api("POST", "/shop/" + shop + "/discounts", Json.of("minPrice", 50, "discount", 10).toString());
        send(new Intent("io.almezo.shop.facepay").putExtra("ShopID", shop));
        final View pay = waitForTop(OrderFacePayFragment.class).getView();

        ((EditText) pay.findViewById(R.id.total_et)).setText("100");
        // For example, 100 is at least 50, so 100 - 10 = 90.0 is expected.
        waitUntil(() -> text(pay, R.id.amount_pay).equals("90.0元"));
        assertEquals(View.VISIBLE, pay.findViewById(R.id.discount_layout).getVisibility());
        assertEquals("满50减10", text(pay, R.id.discount_description_tv));
        assertWide(pay.findViewById(R.id.total_et), pay.findViewById(R.id.no_privilege_price_et),
                pay.findViewById(R.id.amount_pay), pay.findViewById(R.id.discount_description_tv));
        ((EditText) pay.findViewById(R.id.no_privilege_price_et)).setText("60");
        // With 60 excluded, only 40 counts toward the rule, below the minimum of 50. No discount
        // applies, the payable amount is the full 100.0, and the discount row is hidden.
        waitUntil(() -> text(pay, R.id.amount_pay).equals("100.0元"));
        assertEquals(View.GONE, pay.findViewById(R.id.discount_layout).getVisibility());

        pay.findViewById(R.id.confirm_btn).performClick();
        final View success = waitForTop(OrderFacePaySuccessFragment.class).getView();
        waitUntil(() -> text(success, R.id.order_price).equals("100.0元"));
        // Takes the first order the server lists under state=1 and checks that it was stored as
        // paid, with the excluded 60 as its invalidPrice.
        JsonObject stored = api("GET", "/shop/" + shop + "/orders?state=1", null).getAsJsonObject().getAsJsonArray("items").get(0).getAsJsonObject();
        assertEquals("Pay", stored.get("status").getAsString());
        assertEquals(60, stored.get("invalidPrice").getAsDouble(), 0.001);
    }

    /**
     * Typing 100 sends a maxDiscount query; clearing the field right after must not let that
     * query's late answer fill in an amount.
     */
    @Test
    public void facePayDropsTheAnswerForAClearedAmount() {
        startSignedIn();
        send(new Intent("io.almezo.shop.facepay").putExtra("ShopID", shopId()));
        final View pay = waitForTop(OrderFacePayFragment.class).getView();
        final int[] privileges = requests("/maxDiscount");
        ((EditText) pay.findViewById(R.id.total_et)).setText("100");
        ((EditText) pay.findViewById(R.id.total_et)).setText("");
        // Waits for the one answer to the query sent for 100; after it, the amount must stay blank
        // and confirm disabled.
        waitUntil(() -> privileges[1] == 1);
        assertEquals("", text(pay, R.id.amount_pay));
        assertFalse(pay.findViewById(R.id.confirm_btn).isEnabled());
    }

    @Test
    public void leavingFacePayBeforeTheShopArrives() {
        startSignedIn();
        // The trailing "?" narrows the match to requests for this shop carrying a query string.
        final int[] shops = requests("/shop/" + shopId() + "?");
        // Opens face pay and presses back synchronously, without idling in between, so the shop
        // request is still in flight when the screen is left.
        activity.onFragmentIntent(top(), new Intent("io.almezo.shop.facepay").putExtra("ShopID", shopId()));
        activity.getSupportFragmentManager().executePendingTransactions();
        activity.onBackPressed();
        activity.getSupportFragmentManager().executePendingTransactions();
        // Waits until every matched shop request has been answered and at least one was sent, so
        // the late answer has arrived before the top screen is checked.
        waitUntil(() -> shops[1] == shops[0] && shops[0] > 0);
        assertFalse(top() instanceof OrderFacePayFragment);
    }

    @Test
    public void ordersAShopsProducts() {
        startSignedIn();
        String shop = shopId();
        String productId = publish(shop);
        send(new Intent("io.almezo.search.order.products").putExtra("ShopID", shop));
        OrderProductsFragment products = waitForTop(OrderProductsFragment.class);
        assertEquals("白菜", text(row(products, R.id.product_list, 1, 0), R.id.commodity_name_tv));

        products.getView().findViewById(R.id.order_btn).performClick();
        OrderSubmitFragment submit = waitForTop(OrderSubmitFragment.class);
        View item = row(submit, R.id.product_list, 1, 0);
        // Two clicks on the count control precede the check; the stored order must then carry a
        // num of 2.
        item.findViewById(R.id.order_product_count_cut_up).performClick();
        item.findViewById(R.id.order_product_count_cut_up).performClick();
        assertEquals("合计：6.0元", text(submit.getView(), R.id.total_tv));

        submit.getView().findViewById(R.id.submit_btn).performClick();
        final View success = waitForTop(OrderFacePaySuccessFragment.class).getView();
        waitUntil(() -> text(success, R.id.order_price).equals("6.0元"));
        JsonObject stored = api("GET", "/shop/" + shop + "/orders?state=1", null).getAsJsonObject().getAsJsonArray("items").get(0).getAsJsonObject();
        assertEquals(6, stored.get("price").getAsDouble(), 0.001);
        assertEquals(2, stored.getAsJsonObject("orderProducts").getAsJsonArray("items").get(0).getAsJsonObject().get("num").getAsInt());
        // Stock goes from 10 at publishing to 10 - 2 = 8 after the order.
        assertEquals(8, api("GET", "/product/" + productId, null).getAsJsonObject().get("num").getAsInt());
    }

    @Test
    public void loginDialogOpensLogin() {
        startSignedIn();
        // Marks the session logged out while the user data stays in place, so ordering from the
        // shop must show the login dialog instead.
        AppState.IsLoggedIn = false;
        send(new Intent("io.almezo.search.order").putExtra("ShopID", shopId()));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's positive button is expected to start LoginActivity for a result.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
