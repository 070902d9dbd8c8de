/*
 * Runs the two API clients against the shared in-process MarketServer under Robolectric:
 * AlmezoClient for the phone code, sign-up and login, and AlmezoVolleyClient for the rest. Tests
 * that need a user first register a fresh random phone number with the SMS code the server
 * recorded, then keep the token in AppState for the calls that follow. await and answer both wrap
 * a call in a handler that records its outcome. await idles the main looper until that outcome
 * arrives. answer returns at once, so a test can look at the outcome later or check that none
 * came.
 */
package io.almezo.api;

import android.content.Context;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Random;

import io.almezo.common.AppState;
import io.almezo.models.LoginModel;
import io.almezo.models.Market;
import io.almezo.models.MarketList;
import io.almezo.models.NewCategory;
import io.almezo.models.NewCategoryList;
import io.almezo.models.Product;
import io.almezo.models.ProductList;
import io.almezo.models.RegisterModel;
import io.almezo.models.Shop;
import io.almezo.models.User;
import io.almezo.stub.MarketServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The two given clients against the market server stand-in: signing in, the shop, a product. */
@RunWith(RobolectricTestRunner.class)
public class ServerClientTest {
    private MarketServer mServer;
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mServer = MarketServer.shared();
        mContext = RuntimeEnvironment.getApplication();
    }

    @Test
    public void signInThenUserFull() throws Exception {
        String phone = signIn();
        User user = await(h -> AlmezoVolleyClient.with(mContext).getUserFull(h));
        assertEquals(phone, user.username);
        // A freshly registered user has no shop until openShop applies for one.
        assertNull(user.shop);
    }

    @Test
    public void appliedShopComesWithTheUser() throws Exception {
        signIn();
        Shop shop = openShop();
        User user = await(h -> AlmezoVolleyClient.with(mContext).getUserFull(h));
        // The shop returned by the application and the one nested in the user must share ids,
        // market included.
        assertEquals(shop.apiId, user.shop.apiId);
        assertEquals("鲜果批发", user.shop.name);
        assertEquals(shop.market.apiId, user.shop.market.apiId);
    }

    @Test
    public void publishedProductIsInTheOnSaleTab() throws Exception {
        signIn();
        final Shop shop = openShop();
        // The product needs one of the market's categories, so the first category listed for the
        // shop's market is used.
        NewCategory category = await((AlmezoApiHandler<NewCategoryList> h) ->
                AlmezoVolleyClient.with(mContext).getNewCategoryList(shop.market.apiId, h)).items.get(0);
        final Product product = new Product();
        product.name = "红富士苹果";
        product.price = 4.5;
        product.num = 200;
        product.unit = "斤";
        product.expireHour = 24;
        product.productPlace = "China";
        product.isProvider = true;
        product.newCategory = category;
        Product created = await(h -> AlmezoVolleyClient.with(mContext).addProduct(shop.apiId, product, h));
        // The query with "1" must hold exactly the new product with state true, and the query with
        // "2" must be empty.
        ProductList onSale = await(h -> AlmezoVolleyClient.with(mContext).getProviderProducts(shop.apiId, "1", 0, h));
        assertEquals(1, onSale.count);
        assertEquals(created.apiID, onSale.items.get(0).apiID);
        assertEquals("红富士苹果", onSale.items.get(0).name);
        assertTrue(onSale.items.get(0).state);
        ProductList takenDown = await(h -> AlmezoVolleyClient.with(mContext).getProviderProducts(shop.apiId, "2", 0, h));
        assertEquals(0, takenDown.count);
    }

    /** A POST that finds no server is reported as a failure, not left unanswered. */
    @Test
    public void postWithNoConnectionFails() throws Exception {
        Shop shop = new Shop();
        // The request cannot connect at this href, so it gets no HTTP answer; the handler must
        // still be told, with status 0.
        shop.href = "http://127.0.0.1:1/shop/1";
        String[] answer = answer((AlmezoApiHandler<Shop> h) -> AlmezoVolleyClient.with(mContext).changeShopVisit(shop, false, h));
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to 10 s and idles the main looper each round, because the failure is
        // delivered there.
        while (answer[0] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("failure 0", answer[0]);
    }

    @Test
    public void cancelAllDropsAPendingAnswer() throws Exception {
        signIn();
        String[] answer = answer((AlmezoApiHandler<User> h) -> AlmezoVolleyClient.with(mContext).getUserFull(h));
        // Cancelled right after the request is queued; a second of waiting and an idle then show
        // that no callback, success or failure, ran.
        AlmezoVolleyClient.with(mContext).cancelAll();
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(answer[0]);
    }

    /** A new user: SMS code (read from the stand-in's log), register, then AlmezoClient.login. */
    private String signIn() throws Exception {
        // The random part lies in 10000000..99999998, always eight digits, so each run registers a
        // new number with little chance of a clash.
        final String phone = "138" + (10000000 + new Random().nextInt(89999999));
        final AlmezoClient client = AlmezoClient.with(mContext);
        await((AlmezoApiHandler<RegisterModel> h) -> client.getPhoneCode(phone, h));
        // The code is read from the server's smsCodes map, which the getPhoneCode call just before
        // fills.
        await((AlmezoApiHandler<RegisterModel> h) -> client.register(phone, "secret", mServer.store.smsCodes.get(phone), h));
        LoginModel login = await((AlmezoApiHandler<LoginModel> h) -> client.login(phone, "secret", h));
        // openShop and the calls after it read the token and name kept here.
        AppState.Token = login.token;
        AppState.Username = phone;
        return phone;
    }

    private Shop openShop() throws Exception {
        MarketList markets = await(h -> AlmezoVolleyClient.with(mContext).getMarkets(h));
        Market market = markets.items.get(0);
        final Shop apply = new Shop();
        apply.name = "鲜果批发";
        apply.address = "水果区12号";
        apply.telephone = AppState.Username;
        // The application names the first market and its first area only by their ids.
        apply.market.apiId = market.apiId;
        apply.marketArea.apiId = market.areas.items.get(0).apiId;
        return await(h -> AlmezoVolleyClient.with(mContext).ShopApplyByWholesale(apply, h));
    }

    private interface Call<T> {
        void run(AlmezoApiHandler<T> handler);
    }

    /** Starts the call; the array gets "success" or "failure {status}" when it answers. */
    private static <T> String[] answer(Call<T> call) {
        // One slot that stays null until either callback runs; a test that expects no answer
        // checks that it is still null.
        final String[] answer = new String[1];
        call.run(new AlmezoApiHandler<T>() {
            @Override
            public void onSuccess(int statusCode, T response) {
                answer[0] = "success";
            }

            @Override
            public void onFailure(int statusCode, String response) {
                answer[0] = "failure " + statusCode;
            }
        });
        return answer;
    }

    /** Runs the call and idles the main looper, where both clients answer, until it has answered. */
    @SuppressWarnings("unchecked")
    private static <T> T await(Call<T> call) throws InterruptedException {
        // Slot 0 holds the response and slot 1 the outcome. They are kept apart because a success
        // may carry a null response; slot 1 is "ok" on success, or the status and body on failure.
        final Object[] answer = new Object[2];
        call.run(new AlmezoApiHandler<T>() {
            @Override
            public void onSuccess(int statusCode, T response) {
                answer[0] = response;
                answer[1] = "ok";
            }

            @Override
            public void onFailure(int statusCode, String response) {
                answer[1] = statusCode + " " + response;
            }
        });
        // Gives up after 10 s; a missing answer then fails with "no success: null".
        long end = System.currentTimeMillis() + 10000;
        while (answer[1] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Any failure ends the test, with the status and body in the message.
        if (!"ok".equals(answer[1])) fail("no success: " + answer[1]);
        return (T) answer[0];
    }
}
