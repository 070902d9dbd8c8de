/*
 * Robolectric tests that drive the app against the in-process test server `sServer`: the
 * nearby-shops map, a single shop's map, and the web page's link handling and coupon claim. Each
 * test signs in, opens a screen by broadcast intent or `onFragmentInteraction`, then waits for
 * that fragment to be on top and inspects its AMap markers, its shadowed WebView or the latest
 * dialog. `shopAt` must run before the screen opens, because it writes coordinates into the server
 * store that the screen then reads back through the API.
 */
package io.almezo.map;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import io.almezo.AppTestBase;
import io.almezo.shop.ShopDetailFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The nearby-shops map, one shop's map, and a web page's coupon claim.
 */
public class MapAndWebTest extends AppTestBase {

    /** A seller's shop, renamed through the server and placed at (lat, lng): no endpoint places a shop. */
    private String shopAt(String name, double lat, double lng) {
        signIn(true);
        // The shop id comes from the signed-in seller's own `/user` record, so each call reuses
        // that user's shop rather than creating one.
        String id = api("GET", "/user", null).getAsJsonObject().getAsJsonObject("shop").get("id").getAsString();
        JsonObject body = new JsonObject();
        body.addProperty("name", name);
        api("POST", "/shop/" + id, body.toString());
        // The coordinates are written straight into the store record after the rename, so the next
        // fetch of shops returns them.
        sServer.store.get("shops", id).addProperty("lat", lat);
        sServer.store.get("shops", id).addProperty("lng", lng);
        return id;
    }

    /**
     * Matches by the `Shop` model attached to each on-screen marker and compares its `apiId`.
     * Returns null while the marker isn't drawn yet, which is what the `waitUntil` calls poll on.
     */
    private Marker markerOf(AMap map, String shopId) {
        for (Marker m : map.getMapScreenMarkers()) {
            if (m.getObject() != null && shopId.equals(((io.almezo.models.Shop) m.getObject()).apiId)) {
                return m;
            }
        }
        return null;
    }

    /** The shop has no logo: its marker is drawn from the bundled picture, decoded as a real bitmap. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void nearbyMapCentresOnTheFixShowsShopsAndOpensATappedOne() {
        // The fix latitude changes between runs, e.g. a remainder of 237 gives 32.37, so a camera
        // target left over from an earlier position can't satisfy the exact latitude check.
        final double lat = 30 + (System.nanoTime() % 500) / 100.0, lng = 120.15;
        // The shop sits 0.001 degrees north and east of the fix, close enough to fall inside the
        // view at zoom 16.
        final String shop = shopAt("地图商行", lat + 0.001, lng + 0.001);
        startSignedIn();
        // The fix is read from these system properties, so they must be set before the map intent
        // is sent.
        System.setProperty("almezo.location.lat", String.valueOf(lat));
        System.setProperty("almezo.location.lng", String.valueOf(lng));
        send(new Intent(MapFragment.NAMESPACE));
        MapFragment map = waitForTop(MapFragment.class);
        final MapView view = (MapView) map.getView().findViewById(R.id.map_view);
        final AMap aMap = view.getMap();
        // Compares exactly, so the camera must be centred on the fix itself, not just near it.
        waitUntil(() -> aMap.getCameraPosition().zoom == 16 && aMap.getCameraPosition().target.latitude == lat);
        waitUntil(() -> markerOf(aMap, shop) != null);
        long d = SystemClock.uptimeMillis();
        // A 60-pixel horizontal drag from (500,500) to (560,500) makes a slight pan that can
        // trigger another shop query.
        view.dispatchTouchEvent(MotionEvent.obtain(d, d, MotionEvent.ACTION_DOWN, 500, 500, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(d, d + 50, MotionEvent.ACTION_MOVE, 560, 500, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(d, d + 100, MotionEvent.ACTION_UP, 560, 500, 0));
        final long panned = System.currentTimeMillis();
        // Waits 1.5 seconds of wall time so any reload after the pan finishes before markers are
        // counted. A count above 1 would mean the reload added a duplicate marker.
        waitUntil(() -> System.currentTimeMillis() > panned + 1500);
        assertEquals("one marker per shop after a slight pan", 1, aMap.getMapScreenMarkers().stream()
                .filter(m -> m.getObject() != null && shop.equals(((io.almezo.models.Shop) m.getObject()).apiId)).count());

        Point p = aMap.getProjection().toScreenLocation(markerOf(aMap, shop).getPosition());
        long t = SystemClock.uptimeMillis();
        // The tap lands 10 pixels above the marker's anchor point, on the icon drawn above it.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y - 10, 0));
        idle();
        assertEquals(View.VISIBLE, map.getView().findViewById(R.id.map_popup).getVisibility());
        assertEquals("地图商行", ((TextView) map.getView().findViewById(R.id.shop_name)).getText().toString());

        map.getView().findViewById(R.id.shop_item).performClick();
        ShopDetailFragment detail = waitForTop(ShopDetailFragment.class);
        // Any argument key holding the shop id passes, so the check doesn't depend on the key's
        // name.
        assertTrue(detail.getArguments().toString(), detail.getArguments().keySet().stream()
                .anyMatch(k -> shop.equals(detail.getArguments().get(k))));

        activity.onBackPressed();
        // Going back yields a fresh map to query, and markers must be drawn on it again.
        final AMap again = ((MapView) waitForTop(MapFragment.class).getView().findViewById(R.id.map_view)).getMap();
        waitUntil(() -> markerOf(again, shop) != null);
    }

    @Test
    public void shopMapPutsTheMarkerAtTheShop() {
        final String shop = shopAt("定位商行", 23.1291, 113.2644);
        startSignedIn();
        activity.onFragmentInteraction("Map", new Intent().putExtra("ShopID", shop));
        ShopMapFragment f = waitForTop(ShopMapFragment.class);
        final AMap aMap = ((MapView) f.getView().findViewById(R.id.map_view)).getMap();
        // Waits for exactly one marker, placed at the shop's latitude, before the other fields are
        // checked.
        waitUntil(() -> aMap.getMapScreenMarkers().size() == 1
                && aMap.getMapScreenMarkers().get(0).getPosition().latitude == 23.1291);
        Marker m = aMap.getMapScreenMarkers().get(0);
        assertEquals(113.2644, m.getPosition().longitude, 0);
        assertEquals("定位商行", m.getTitle());
        assertEquals(16, aMap.getCameraPosition().zoom, 0);
    }

    @Test
    public void webLinkToAnotherOriginOpensInTheBrowser() {
        startSignedIn();
        String page = sServer.baseUrl() + "/bee?code=c1";
        send(new Intent("io.almezo.qr.web").putExtra("Url", page).putExtra("BeeCode", "c1"));
        WebView view = (WebView) waitForTop(WebFragment.class).getView().findViewById(R.id.web_view);
        // The client hook is called directly. A URL on another origin must leave the WebView's
        // page unchanged and start an activity whose data is that URL.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://other.example/page");
        assertEquals(page, shadowOf(view).getLastLoadedUrl());
        assertEquals("http://other.example/page", shadowOf(activity).getNextStartedActivity().getDataString());
        // A URL on the server's own origin loads inside the WebView instead.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, sServer.baseUrl() + "/bee?code=c2");
        assertEquals(sServer.baseUrl() + "/bee?code=c2", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void webPageClaimsItsCouponOnce() {
        startSignedIn();
        // A device id is set before the page's claim runs.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
        // The code is unique per run, so the first claim finds it unclaimed on the server.
        String code = "bee" + System.nanoTime();
        send(new Intent("io.almezo.qr.web").putExtra("Url", sServer.baseUrl() + "/bee?code=" + code).putExtra("BeeCode", code));
        WebFragment web = waitForTop(WebFragment.class);
        WebFragment.JavaScriptBee bee = (WebFragment.JavaScriptBee)
                shadowOf((WebView) web.getView().findViewById(R.id.web_view)).getJavascriptInterface("Bee");

        // Calls the JavaScript bridge method the way page script would.
        bee.getQmCoupon("{}");
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ResultDialog);
        Dialog first = ShadowDialog.getLatestDialog();
        assertEquals("领取成功", ((TextView) first.findViewById(R.id.result_text)).getText().toString());
        // Tapping the dialog's layout must dismiss it.
        first.findViewById(R.id.dialog_layout).performClick();
        assertTrue(!first.isShowing());

        // A second claim with the same code must give the failure text in a new dialog.
        bee.getQmCoupon("{}");
        waitUntil(() -> ShadowDialog.getLatestDialog() != first);
        assertEquals("领取失败", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.result_text)).getText().toString());

        // The third claim's reply arrives after the fragment is left. No assertion follows, so the
        // test only fails if handling that late reply throws.
        bee.getQmCoupon("{}");
        activity.onBackPressed();
        final long left = System.currentTimeMillis();
        waitUntil(() -> System.currentTimeMillis() > left + 1500);
    }
}
