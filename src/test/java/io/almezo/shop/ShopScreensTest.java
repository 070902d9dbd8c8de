/*
 * Drives the buyer's shop and search screens end to end: each test signs in, seeds the server
 * through api() (or its store directly), sends the intent a screen would send, then waits for the
 * expected fragment on top. Assertions poll the fragment's visible view tree for text with
 * waitUntil, and navigation is followed by tapping rows that tapInList finds after scrolling a
 * RecyclerView. The helpers share the signed-in seller's shop, whose id shopId() reads from GET
 * /user, so startSignedIn must run before any of them.
 */
package io.almezo.shop;

import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.concurrent.Callable;

import io.almezo.AppTestBase;
import io.almezo.data.DbHelper;
import io.almezo.manage.ManageExpenseFragment;
import io.almezo.map.ShopMapFragment;
import io.almezo.search.SearchProductDetailFragment;
import io.almezo.search.SearchResultFragment;
import io.almezo.stub.Json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The buyer's shop and search screens, each reached by the intent a screen sends.
 */
public class ShopScreensTest extends AppTestBase {

    /**
     * The id is fetched again on every call instead of being cached, so it is only valid after
     * startSignedIn and always follows the current user.
     */
    private String shopId() {
        return api("GET", "/user", null).getAsJsonObject().getAsJsonObject("shop").get("id").getAsString();
    }

    /** Publishes a product in the signed-in seller's shop and returns its id. */
    private String publish(String name, String type, String extra) {
        // The JSON is concatenated without escaping, so names must not hold quotes or backslashes.
        // Price 12.5, stock 30 and unit 斤 are fixed, which is why detail screens are checked for
        // "库存：30" and "12.5 元". type adds productType; extra is raw members spliced after a comma,
        // e.g. extra "subsidyPrice":2 makes the body end in ,"subsidyPrice":2}.
        String body = "{\"name\":\"" + name + "\",\"price\":12.5,\"num\":30,\"unit\":\"斤\",\"expireHour\":24"
                + (type == null ? "" : ",\"productType\":\"" + type + "\"") + (extra == null ? "" : "," + extra) + "}";
        return api("POST", "/shop/" + shopId() + "/products", body).getAsJsonObject().get("id").getAsString();
    }

    private Intent intent(String action, String... extras) {
        Intent intent = new Intent(action);
        // Extras are read as key/value pairs, e.g. ("ShopID", id, "InChat", "false") puts two
        // string extras; an odd count throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return intent;
    }

    private static boolean shows(View v, String text) {
        // A view that is not VISIBLE hides its whole subtree, so text in a hidden section never
        // counts. The match uses contains, so a short string such as "减10" matches a longer label.
        if (v.getVisibility() != View.VISIBLE) return false;
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private void waitShows(final Fragment f, final String text) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getView() is null until the fragment's view is created, so the check must come
                // first to avoid a NullPointerException while waiting.
                return f.getView() != null && shows(f.getView(), text);
            }
        });
    }

    /**
     * Taps the view with the id (0: the row itself) in the list's first row that has it, once such a
     * row is laid out (other sections' answers may come first).
     */
    private void tapInList(Fragment f, int listId, final int id) {
        final RecyclerView list = (RecyclerView) f.getView().findViewById(listId);
        final View[] found = new View[1];
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll scrolls to the last item and idles so rows further down are laid out;
                // only laid-out children are searched, and the first match in child order wins.
                list.scrollToPosition(list.getAdapter().getItemCount() - 1);
                idle();
                for (int i = 0; i < list.getChildCount() && found[0] == null; i++) {
                    // With id 0 the row itself is taken; otherwise the row's descendant with that
                    // id, or null if the row lacks it.
                    found[0] = id == 0 ? list.getChildAt(i) : list.getChildAt(i).findViewById(id);
                }
                return found[0] != null;
            }
        });
        // The click happens after the wait, once, on the view the poll stored in found[0].
        found[0].performClick();
        idle();
    }

    @Test
    public void shopDetailShowsItsSections() {
        startSignedIn();
        // Three products are published (one plain, one marked recommended, one GroupBuy with a
        // subsidy) plus a 10-off-at-100 discount, so the screen should show "减10" and the count
        // "(3)".
        publish("热卖土豆", null, null);
        api("POST", "/product/" + publish("推荐白菜", null, null) + "/recommend", "{\"isRecommend\":true}");
        publish("拼团西瓜", "GroupBuy", "\"subsidyPrice\":2");
        api("POST", "/shop/" + shopId() + "/discounts", "{\"minPrice\":100,\"discount\":10}");
        send(intent("io.almezo.shop.detail", "ShopID", shopId()));
        final ShopDetailFragment f = waitForTop(ShopDetailFragment.class);
        waitShows(f, "减10");
        waitShows(f, "拼团西瓜");
        waitShows(f, "(3)");
        assertWide(f.getView().findViewById(R.id.product_count_tv));
        waitUntil(() -> shows(f.getView().findViewById(R.id.sale_section), "热卖土豆"));
        waitUntil(() -> shows(f.getView().findViewById(R.id.recommend_section), "推荐白菜"));
        waitUntil(() -> "测试商行".equals(f.getTitle()));

        // Tapping a row of the sale section must open that product's detail.
        tapInList(f, R.id.sale_list, R.id.sale_product_item);
        waitShows(waitForTop(SearchProductDetailFragment.class), "热卖土豆");
    }

    @Test
    public void shopProductsListsTheCatalogue() {
        startSignedIn();
        publish("货架苹果", null, null);
        api("POST", "/product/" + publish("下架香梨", null, null) + "/state", "{\"state\":false}");
        send(intent("io.almezo.shop.products", "ShopID", shopId(), "InChat", "false"));
        ShopProductsFragment f = waitForTop(ShopProductsFragment.class);
        final RecyclerView list = (RecyclerView) f.getView().findViewById(R.id.products_list);
        waitUntil(() -> {  // the catalogue's last row laid out
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            idle();
            View last = list.getChildAt(list.getChildCount() - 1);
            // The wait ends only once the last laid-out row holds a product1_layout and shows the
            // apple, so the whole catalogue has been loaded.
            return last != null && last.findViewById(R.id.product1_layout) != null && shows(last, "货架苹果");
        });
        assertFalse(shows(list, "下架香梨"));
        tapInList(f, R.id.products_list, R.id.product1_layout);
        waitShows(waitForTop(SearchProductDetailFragment.class), "库存：30");
        // Going back must return to the products fragment, whose list is fetched again for the
        // second tap.
        activity.onBackPressed();
        tapInList(waitForTop(ShopProductsFragment.class), R.id.products_list, R.id.product_item);  // a time-limited offer
        waitShows(waitForTop(SearchProductDetailFragment.class), "库存：30");
    }

    @Test
    public void reviewsAreListed() {
        startSignedIn();
        // The review is inserted straight into the server's store, keyed to the shop and the
        // signed-in user's username, instead of going through api().
        sServer.store.add("reviews", "/review", Json.of("content", "货很新鲜", "score", 1, "time", Json.now(),
                "_shop", shopId(), "_user", api("GET", "/user", null).getAsJsonObject().get("username").getAsString()));
        send(intent("io.almezo.shop.reviews", "ShopID", shopId()));
        waitShows(waitForTop(ShopReviewsFragment.class), "货很新鲜");
    }

    @Test
    public void becomingAMemberShowsInFansAndSpending() {
        startSignedIn();
        send(intent("io.almezo.shop.detail", "ShopID", shopId()));
        ShopDetailFragment detail = waitForTop(ShopDetailFragment.class);
        waitShows(detail, "成为会员");
        // Waiting for "我的账单" after the tap confirms that joining as a member took effect on the
        // detail screen.
        detail.getView().findViewById(R.id.vip_btn).performClick();
        waitShows(detail, "我的账单");

        send(intent("io.almezo.shop.fans", "ShopID", shopId()));
        ShopFansFragment fans = waitForTop(ShopFansFragment.class);
        waitShows(fans, "****");
        // Tapping the member row in the fans list must open the expense management screen.
        tapInList(fans, R.id.fans_list, R.id.layout_vip);
        waitForTop(ManageExpenseFragment.class);
    }

    @Test
    public void favouriteShopsAndTheirSearch() {
        startSignedIn();
        // The favourite is added through the API first, so the list already holds the shop when
        // the screen opens.
        api("POST", "/shop/fav", "{\"shop\":{\"id\":\"" + shopId() + "\"}}");
        // The favourites screen is opened through onFragmentInteraction with "ShopFav", not
        // through send().
        activity.onFragmentInteraction("ShopFav", new Intent());
        ShopFavoritesFragment f = waitForTop(ShopFavoritesFragment.class);
        waitShows(f, "测试商行");

        ((EditText) f.getView().findViewById(R.id.search_et)).setText("商行");
        f.getView().findViewById(R.id.search_btn).performClick();
        ShopFavoriteSearchFragment s = waitForTop(ShopFavoriteSearchFragment.class);
        waitShows(s, "测试商行");
        tapInList(s, R.id.favorites_list, R.id.item_top);
        // The tap is checked on the server: the first favourite's shopPreference.order must become
        // positive.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                JsonObject pref = api("GET", "/shop/newFav", null).getAsJsonObject().getAsJsonArray("items")
                        .get(0).getAsJsonObject().getAsJsonObject("shopPreference");
                return pref.get("order").getAsInt() > 0;
            }
        });
    }

    @Test
    public void moreShopsOfACategory() {
        startSignedIn();
        String market = api("GET", "/user", null).getAsJsonObject().getAsJsonObject("shop").getAsJsonObject("market").get("id").getAsString();
        String category = api("GET", "/newCategory?marketId=" + market + "&limit=999", null).getAsJsonObject()
                .getAsJsonArray("items").get(0).getAsJsonObject().get("id").getAsString();
        // The product is filed under that category, so the seller's shop should appear among the
        // category's shops.
        publish("分类鸡蛋", null, "\"newCategory\":{\"id\":\"" + category + "\"}");
        send(intent("io.almezo.shop.more", "CategoryID", category));
        ShopMoreFragment f = waitForTop(ShopMoreFragment.class);
        waitShows(f, "一号市场A区8号");
        // Id 0 taps the row itself, which must open the shop's detail.
        tapInList(f, R.id.shops_list, 0);
        waitForTop(ShopDetailFragment.class);
    }

    @Test
    public void productSearchAndDetail() {
        startSignedIn();
        // The nanoTime suffix makes the name unique, so the search cannot match another product of
        // the same name.
        final String name = "阶梯大米" + System.nanoTime();
        // Ladder prices set 11 from 10 units and 10 from 50 units; with unit 斤 from publish, the
        // detail shows the 50 tier as "50斤起 10.0 元" next to the base price 12.5.
        publish(name, "LadderPrice", "\"prices\":{\"items\":[{\"num\":10,\"price\":11},{\"num\":50,\"price\":10}]}");
        send(intent("io.almezo.search.search", "QueryString", name));
        final SearchResultFragment f = waitForTop(SearchResultFragment.class);
        // The search box holds the name too, so wait for it in the result list.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shows(f.getView().findViewById(R.id.result_list), name);
            }
        });
        tapInList(f, R.id.result_list, R.id.all_product_item);
        SearchProductDetailFragment d = waitForTop(SearchProductDetailFragment.class);
        waitShows(d, "50斤起 10.0 元");
        waitShows(d, "12.5 元");
    }

    private boolean conversationStored(String shop) {
        // Only the first row of the local conversations table is read, and it counts when its JSON
        // contains the shop id.
        Cursor c = new DbHelper(activity).getReadableDatabase().rawQuery("SELECT json FROM conversations", null);
        boolean stored = c.moveToFirst() && c.getString(0).contains(shop);
        c.close();
        return stored;
    }

    @Test
    public void chatFromShopAndSearchStoresTheConversation() {
        startSignedIn();
        final String shop = shopId();
        for (String action : new String[]{"io.almezo.shop.chat", "io.almezo.search.chat"}) {
            // The table is emptied before each action, so a row stored by the first action cannot
            // satisfy the second wait.
            new DbHelper(activity).getWritableDatabase().delete("conversations", null, null);
            send(intent(action, "ShopID", shop));
            waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return conversationStored(shop);
                }
            });
        }
    }

    @Test
    public void mapAndDialling() {
        startSignedIn();
        send(intent("io.almezo.shop.map", "ShopID", shopId()));
        waitForTop(ShopMapFragment.class);
        for (String action : new String[]{"io.almezo.shop.phone", "io.almezo.search.call"}) {
            // send must report the intent as handled; getNextStartedActivity takes the started
            // intent off the queue, so each pass checks the dial intent of its own action.
            assertTrue(send(intent(action, "Number", "13900001111")));
            Intent dial = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals("tel:13900001111", dial.getDataString());
        }
    }
}
