package io.almezo;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import io.almezo.api.AlmezoClient;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.AppState;
import io.almezo.data.DataStore;
import io.almezo.models.User;
import io.almezo.qianmowholesaleandroid.MainActivity;
import io.almezo.qianmowholesaleandroid.R;
import io.almezo.stub.MarketServer;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as a user would: the market server stand-in in-process, a seller signed in as
 * LoginActivity signs in, and MainActivity started. api() talks to the stand-in directly, to give
 * it data and to read what it stored.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final MarketServer sServer;
    private static int sUsers;

    static {
        try {
            sServer = MarketServer.shared();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        System.setProperty("almezo.server", sServer.baseUrl());
    }

    protected MainActivity activity;

    /** Each test is a new start of the app: the clients' singletons go, as in a new process. */
    @Before
    public void newProcess() throws Exception {
        Field volley = AlmezoVolleyClient.class.getDeclaredField("mInstance");
        volley.setAccessible(true);
        if (volley.get(null) != null) {
            ((AlmezoVolleyClient) volley.get(null)).getRequestQueue().stop();
        }
        volley.set(null, null);
        Field loopj = AlmezoClient.class.getDeclaredField("singleton");
        loopj.setAccessible(true);
        loopj.set(null, null);
    }

    /** Registers and signs in a new seller; with a shop unless withShop is false. */
    protected void signIn(boolean withShop) {
        String phone = "1390000" + String.format("%04d", ++sUsers) + (System.nanoTime() % 1000);
        api("GET", "/acc/code?phone=" + phone, null);
        JsonObject reg = new JsonObject();
        reg.addProperty("username", phone);
        reg.addProperty("password", "secret");
        reg.addProperty("confirmPassword", "secret");
        reg.addProperty("code", sServer.store.smsCodes.get(phone));
        api("POST", "/acc/reg", reg.toString());
        JsonObject login = new JsonObject();
        login.addProperty("username", phone);
        login.addProperty("password", "secret");
        AppState.Token = api("POST", "/acc/login", login.toString()).getAsJsonObject().get("token").getAsString();
        if (withShop) {
            JsonObject market = api("GET", "/market/area", null).getAsJsonObject().getAsJsonArray("items").get(0).getAsJsonObject();
            JsonObject shop = new JsonObject();
            shop.addProperty("name", "测试商行");
            shop.addProperty("address", "一号市场A区8号");
            shop.addProperty("telephone", phone);
            shop.add("market", id(market.get("id").getAsString()));
            shop.add("marketArea", id(market.getAsJsonObject("areas").getAsJsonArray("items").get(0).getAsJsonObject().get("id").getAsString()));
            api("POST", "/user/shop", shop.toString());
        }
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        User user = gson.fromJson(api("GET", "/user", null), User.class);
        AppState.Username = user.username;
        AppState.IsLoggedIn = true;
        AppState.save(org.robolectric.RuntimeEnvironment.getApplication());
        if (user.shop != null) {
            DataStore.from(org.robolectric.RuntimeEnvironment.getApplication()).StoreShop(user.shop);
        }
        DataStore.from(org.robolectric.RuntimeEnvironment.getApplication()).StoreUser(user);
    }

    /** A seller with a shop, signed in, and MainActivity showing its first tab. */
    protected MainActivity startSignedIn() {
        signIn(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** The screen in the container. */
    protected Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Hands the intent to MainActivity as the screen on top would, and lets it run. */
    protected boolean send(Intent intent) {
        boolean handled = activity.onFragmentIntent(top(), intent);
        idle();
        return handled;
    }

    /** Lays the window out at 1080x1920, as the run command draws it, and checks that each view gets room. */
    protected void assertWide(View... views) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        for (View v : views) {
            assertTrue(v + " is 0 px wide", v.getWidth() > 0);
        }
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run until the condition holds (answers from the server arrive there). */
    protected void waitUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                idle();
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("condition not met in time");
    }

    /** Waits until the screen in the container is of the class, and returns it. */
    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T waitForTop(final Class<T> cls) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cls.isInstance(top());
            }
        });
        return (T) top();
    }

    protected static JsonObject id(String id) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        return o;
    }

    /** A call to the stand-in with the signed-in user's token; fails on a non-2xx answer. */
    protected static JsonElement api(String method, String path, String json) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(sServer.baseUrl() + path).openConnection();
            c.setRequestMethod(method);
            if (AppState.Token != null) {
                c.setRequestProperty("token", AppState.Token);
            }
            if (json != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = c.getOutputStream();
                out.write(json.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            int status = c.getResponseCode();
            InputStream in = status < 300 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                bytes.write(buf, 0, n);
            }
            String body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            if (status >= 300) {
                throw new AssertionError(method + " " + path + " -> " + status + " " + body);
            }
            return JsonParser.parseString(body);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
