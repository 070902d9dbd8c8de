/*
 * Shows one shop's location on an AMap map. onCreateView draws the locally stored shop at once, if
 * there is one, then asks the server for the shop and redraws with the reply. showShop keeps a
 * single marker by removing the previous one before adding the new one. The lifecycle overrides
 * forward each event to the MapView, as the map SDK expects, so the map renders, pauses and frees
 * itself with the fragment.
 */
package io.almezo.map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.BaseFragment;
import io.almezo.data.DataStore;
import io.almezo.models.Shop;

/**
 * One shop on the map: a marker at its position, named and addressed, with the camera on it.
 */
public class ShopMapFragment extends BaseFragment {
    public static final String ARG_SHOP_ID = "ShopID";

    private String mShopID;
    private MapView mMapView;
    private AMap aMap;
    private Marker mMarker;

    public static ShopMapFragment newInstance(String shopID) {
        ShopMapFragment fragment = new ShopMapFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SHOP_ID, shopID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on the bundle set by newInstance; if the fragment is created without it,
        // getArguments() returns null and this line throws.
        mShopID = getArguments().getString(ARG_SHOP_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_shop_map, container, false);
        mMapView = (MapView) rootView.findViewById(R.id.map_view);
        // The map view gets onCreate with the saved state before getMap() is called, so the map
        // exists when showShop runs below.
        mMapView.onCreate(savedInstanceState);
        aMap = mMapView.getMap();

        // The stored copy shows at once; the server's copy then replaces it.
        Shop shop = DataStore.from(getActivity()).GetShop(mShopID);
        if (shop != null)
            showShop(shop);
        AlmezoVolleyClient.with(this).getShop(mShopID, new AlmezoApiHandler<Shop>() {
            @Override
            public void onSuccess(int statusCode, Shop response) {
                // A null body draws nothing new, so whatever the stored copy drew stays in place.
                if (response != null)
                    showShop(response);
            }

            @Override
            public void onFailure(int statusCode, String response) {
                // On failure the stored copy, if there was one, stays on the map and only a toast
                // is shown.
                showNetworkToast();
            }
        });
        return rootView;
    }

    private void showShop(Shop shop) {
        LatLng ll = new LatLng(shop.lat, shop.lng);
        // Removing the earlier marker means the server copy replaces the stored copy's marker
        // instead of stacking a second one at the same spot.
        if (mMarker != null)
            mMarker.remove();
        mMarker = aMap.addMarker(new MarkerOptions().position(ll).title(shop.name).snippet(shop.address));
        // Jumps straight to the shop at zoom level 16 with no animation, each time a copy of the
        // shop is drawn.
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ll, 16));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each of these forwards the fragment's lifecycle event to the MapView after the
        // superclass call.
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
    }
}
