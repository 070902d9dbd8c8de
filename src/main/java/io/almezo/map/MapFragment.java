/*
 * Shows a map centred on the user's first location fix and fetches shops for the visible region
 * each time the camera stops moving. The fragment is the map's location source and forwards fixes
 * to the map's listener. Each marker carries its Shop. Tapping a marker fills a popup with the
 * logo, name and address, and tapping the popup opens shop detail for that shop's id.
 * mMarkedShopIds follows the markers added and removed, so a shop is drawn once. Before any fetch,
 * the number of on-screen markers is trimmed to 30.
 */
package io.almezo.map;

import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.Projection;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.VisibleRegion;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.BaseFragment;
import io.almezo.data.DataStore;
import io.almezo.models.Asset;
import io.almezo.models.Shop;
import io.almezo.models.ShopList;

import java.util.ArrayList;
import java.util.List;

public class MapFragment extends BaseFragment
        implements View.OnClickListener , LocationSource,
        AMapLocationListener,
        AMap.OnMarkerClickListener, AMap.OnInfoWindowClickListener,
        AMap.InfoWindowAdapter, AMap.OnMapLoadedListener, AMap.OnCameraChangeListener,
        Animation.AnimationListener, AMap.OnMapClickListener {
    public static final String TAG = "MapFragment";
    public static final String NAMESPACE = "io.almezo.map";
    /**
     * These are the actions of the search and shop-detail intents sent from onClick.
     */
    public static final String ACTION_SEARCH = NAMESPACE + ".search";
    public static final String ACTION_SHOP_DETAIL = NAMESPACE + "_shop";

    /**
     * The tapped shop's apiId travels with the detail intent under this extra key.
     */
    public static final String ARG_SHOP_ID = "ShopID";

    private MapView mMapView;
    private AMap aMap;
    private UiSettings mUiSettings;
    private AMapLocation aLocation;
    private Marker marker;
    /**
     * Stays true until the first location fix moves the camera, and is reset on each view
     * creation.
     */
    private boolean isFirst = true;
    /** Shops that have a marker on the map, so a later fetch of the same region adds none twice. */
    private final List<String> mMarkedShopIds = new ArrayList<String>();


    /**
     * Above maxPageSize markers GetData trims instead of fetching; at or below pageSize it
     * fetches.
     */
    private static final int maxPageSize = 30;
    private static final int pageSize = 30;

    private LocationManagerProxy mAMapLocationManager;
    private OnLocationChangedListener mLocationListener;

    private ImageView ShopImg;
    private TextView ShopName;
    private TextView ShopAddress;
    private ImageView ShopImg1;
    private ImageView ShopImg2;
    private ImageView ShopImg3;
    private ImageView ShopImg4;


    private View mPopupView;
    private double mCurrentLat;
    private double mCurrentLng;

    private Marker currentMarker;
    private View mMarkView;

    private String CurrentShopID;
    private boolean ShouldHidePop = true;

    private View mSearchBar;
    private View mBackButton;

    /**
     * The arguments bundle is empty, and nothing in this fragment reads it.
     */
    public static MapFragment newInstance() {
        MapFragment fragment = new MapFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_map, container, false);
        bindViews(rootView);
        attachListeners();

        // The map view gets the saved state before initMap reads its map. The marked-id list is
        // cleared because a new view starts with no markers.
        mMapView.onCreate(savedInstanceState);
        isFirst = true;
        mMarkedShopIds.clear();
        initMap();
        return rootView;
    }

    private void bindViews(View rootView) {
        mBackButton = rootView.findViewById(R.id.back_btn);
        mSearchBar = rootView.findViewById(R.id.search_bar);
        mMapView = (MapView) rootView.findViewById(R.id.map_view);
        mPopupView = rootView.findViewById(R.id.map_popup);
        ShopImg = (ImageView) rootView.findViewById(R.id.shop_image);
        ShopName = (TextView) rootView.findViewById(R.id.shop_name);
        ShopAddress = (TextView) rootView.findViewById(R.id.shop_address);
        ShopImg1 = (ImageView) rootView.findViewById(R.id.shop_image_1);
        ShopImg2 = (ImageView) rootView.findViewById(R.id.shop_image_2);
        ShopImg3 = (ImageView) rootView.findViewById(R.id.shop_image_3);
        ShopImg4 = (ImageView) rootView.findViewById(R.id.shop_image_4);
        mMarkView = rootView.findViewById(R.id.shop_item);
    }

    private void attachListeners(){
        mBackButton.setOnClickListener(this);
        mSearchBar.setOnClickListener(this);
        mMarkView.setOnClickListener(this);
    }

    private void initMap(){
        aMap = mMapView.getMap();
        mUiSettings = aMap.getUiSettings();

        mUiSettings.setScaleControlsEnabled(true);
        mUiSettings.setZoomControlsEnabled(false);

        // Registering this fragment as location source and then enabling my-location makes the map
        // call activate, which starts location updates.
        aMap.setLocationSource(this);
        aMap.getUiSettings().setMyLocationButtonEnabled(false);

        aMap.setMyLocationEnabled(true);

        // Every map callback routes to this fragment; camera changes drive both popup hiding and
        // data loading.
        aMap.setOnMapLoadedListener(this);
        aMap.setOnCameraChangeListener(this);
        aMap.setOnMarkerClickListener(this);
        aMap.setOnInfoWindowClickListener(this);
        aMap.setInfoWindowAdapter(this);
        aMap.setOnMapClickListener(this);
    }

    /**
     * Adds one marker per shop, skipping null shops and ids already recorded. The id is recorded
     * before the logo loads, so the same shop in a later response adds nothing, even while its
     * first load is still running.
     */
    private void addMarker(final Shop shop){
        if(shop == null || mMarkedShopIds.contains(shop.apiId))
            return ;
        mMarkedShopIds.add(shop.apiId);

        Asset asset = shop.logoAsset;
        String imageUrl = null;
        if(asset != null)
            imageUrl = asset.remoteUrl;

        // Both branches build the marker the same way; the only difference is the image source,
        // which is the default drawable when there is no logo URL.
        if(asset == null || asset.remoteUrl == null) {
            final MarkerOptions mo = new MarkerOptions();
            final View thisMarkerView = LayoutInflater.from(getActivity()).inflate(R.layout.part_map_marker, null);
            final ImageView thisMarkerShopImg = (ImageView) thisMarkerView.findViewById(R.id.shop_marker_image);
            Log.i("noRemoteUrl","1");
            // The bitmap is loaded at 48 by 48 through the application context. The marker is
            // created only when the image is ready, so markers appear some time after the fetch
            // returns.
            Glide.with(getContext().getApplicationContext())
                    .load(R.drawable.img_product_dft)
                    .asBitmap()
                    .into(new SimpleTarget<Bitmap>(48, 48) {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            mo.position(new LatLng(shop.lat, shop.lng));
                            thisMarkerShopImg.setImageBitmap(resource);
                            thisMarkerShopImg.setDrawingCacheEnabled(true);
                            thisMarkerView.setDrawingCacheEnabled(true);
                            // The icon is rendered from the inflated marker layout after its image
                            // view holds the bitmap.
                            mo.icon(BitmapDescriptorFactory.fromView(thisMarkerView));
                            mo.visible(true);
                            Marker shopMarker = aMap.addMarker(mo);
                            shopMarker.hideInfoWindow();
                            // GetData and onMarkerClick read back the Shop attached here.
                            shopMarker.setObject(shop);
                        }
                    });
        }else {
            final MarkerOptions mo = new MarkerOptions();
            final View thisMarkerView = LayoutInflater.from(getActivity()).inflate(R.layout.part_map_marker, null);
            final ImageView thisMarkerShopImg = (ImageView) thisMarkerView.findViewById(R.id.shop_marker_image);

            Glide.with(getContext().getApplicationContext())
                    .load(imageUrl)
                    .asBitmap()
                    .into(new SimpleTarget<Bitmap>(48, 48) {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            mo.position(new LatLng(shop.lat, shop.lng));
                            thisMarkerShopImg.setImageBitmap(resource);
                            thisMarkerShopImg.setDrawingCacheEnabled(true);
                            thisMarkerView.setDrawingCacheEnabled(true);
                            mo.icon(BitmapDescriptorFactory.fromView(thisMarkerView));
                            mo.visible(true);
                            Marker shopMarker = aMap.addMarker(mo);
                            shopMarker.hideInfoWindow();
                            shopMarker.setObject(shop);
                        }
                    });

        }

    }

    /**
     * Runs after each camera move ends. With more than 30 markers on screen it removes the excess
     * and returns without fetching. Otherwise it requests shops inside the rectangle spanned by
     * the visible region's near-left and far-right corners.
     */
    private void GetData() {
        Projection projection = aMap.getProjection();
        VisibleRegion vr = projection.getVisibleRegion();
        LatLng near = vr.nearLeft;
        LatLng far = vr.farRight;

        List<Marker> saveMarkerList = aMap.getMapScreenMarkers();

        if(saveMarkerList.size() > maxPageSize) {
            List<Marker> removeList = new ArrayList<Marker>();
            // With 35 markers, excess is 5. Each pass adds one marker and then decrements, and the
            // loop breaks when excess reaches 0, so the first 5 in list order are removed and 30
            // remain.
            int excess = saveMarkerList.size() - maxPageSize;

            for (Marker marker : saveMarkerList) {
                removeList.add(marker);
                excess = excess - 1;
               if(excess <= 0)
                   break;
            }
            System.gc();

            // Dropping the id together with the marker lets a later fetch draw that shop again.
            for (Marker marker : removeList) {
                Shop shop = (Shop) marker.getObject();
                if (shop != null)
                    mMarkedShopIds.remove(shop.apiId);
                marker.remove();
            }

            removeList.clear();
            saveMarkerList.clear();

            return;
        }else if(saveMarkerList.size() <= pageSize){
            AlmezoVolleyClient.with(this).getMapShops(String.valueOf(near.latitude), String.valueOf(near.longitude), String.valueOf(far.latitude), String.valueOf(far.longitude), new AlmezoApiHandler<ShopList>() {
                @Override
                public void onSuccess(int statusCode, ShopList response) {
                   // The response can arrive after the fragment has left its activity, and in that
                   // case nothing is drawn or stored.
                   if (getActivity() == null) return;
                   if(response != null && response.items.size() != 0){
                       for(int i = 0; i < response.items.size(); i++) {
                           Shop shop = response.items.get(i);

                           addMarker(shop);
                           // Every shop in the response is stored, including the ones addMarker
                           // skipped as already marked.
                           DataStore.from(getActivity()).StoreShop(shop);
                       }
                   }

                }

                // Failures are ignored, and the next camera stop sends another request.
                @Override
                public void onFailure(int statusCode, String response) {

                }
            });
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
        // Location stops on pause. deactivate nulls the manager, so a later activate builds a
        // fresh one.
        deactivate();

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

    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        // The map's listener is kept on every call. A manager is created only when none exists, so
        // repeated calls don't start a second request.
        mLocationListener = onLocationChangedListener;
        if (mAMapLocationManager == null) {
            mAMapLocationManager = LocationManagerProxy.getInstance(getActivity());
            Log.i(TAG, "REquest Data");
            // The third argument is the distance threshold between updates.
            mAMapLocationManager.requestLocationData(
                    "lbs", 20000, 10, this);//20秒一次
        }
    }

    @Override
    public void deactivate() {
        mLocationListener = null;
        if (mAMapLocationManager != null) {
            mAMapLocationManager.removeUpdates(this);
            // removeUpdates detaches this listener first, and then the manager is destroyed.
            mAMapLocationManager.destroy();
        }
        mAMapLocationManager = null;
    }

    /**
     * 定位回调
     */

    @Override
    public void onLocationChanged(Location location) {

    }
    @Override
    public void onLocationChanged(AMapLocation aLocation) {
        // Null fixes are ignored. Each fix is kept and passed on to the map's listener while
        // location is active.
        if (aLocation != null) {
            this.aLocation = aLocation;
            if (mLocationListener != null) {
                mLocationListener.onLocationChanged(aLocation);// 显示系统小蓝
            }
            // Only the first fix after view creation centres the camera and sets zoom 16, so later
            // fixes leave the user's panning alone.
            if (isFirst) {
                isFirst = false;
                aMap.moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(aLocation.getLatitude(),aLocation.getLongitude())));
                aMap.moveCamera(CameraUpdateFactory.zoomTo(16));
            }
        }
    }
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }
    @Override
    public void onProviderEnabled(String provider) {

    }
    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public boolean shouldShowToolbar() {
        return false;
    }

    @Override
    public void onClick(View view) {
        //添加搜索
        if(view.getId() == R.id.search_bar){
            Intent intent = new Intent(ACTION_SEARCH);
            startIntent(intent);
        }
        if(view.getId() == R.id.back_btn){
            getFragmentManager().popBackStack();
        }
        if(view.getId() == R.id.shop_item){
            Intent intent = new Intent();
            // CurrentShopID holds the id of the last tapped marker's shop, and the popup is hidden
            // once the detail intent is sent.
            intent.putExtra(ARG_SHOP_ID, CurrentShopID);
            intent.setAction(ACTION_SHOP_DETAIL);
            startIntent(intent);
            mPopupView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    /**
     * Both info window callbacks return null, which leaves the map's default info window in place;
     * onMarkerClick hides it anyway.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // Hides the popup while the map moves, except during a move that follows a marker tap,
        // when ShouldHidePop is false.
        if (ShouldHidePop && mPopupView.getVisibility() == View.VISIBLE)
            mPopupView.setVisibility(View.GONE);
    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        // Each finished move fetches data first and then re-arms popup hiding for the next move.
        GetData();
        ShouldHidePop = true;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {

    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Tapping the map outside a marker closes the popup.
        mPopupView.setVisibility(View.GONE);
    }

    @Override
    public void onMapLoaded() {
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // The flag is cleared so a camera move that follows this tap doesn't hide the popup it
        // opens; onCameraChangeFinish sets it back.
        ShouldHidePop = false;
        currentMarker = marker;
        Shop shop = (Shop) currentMarker.getObject();
        // A marker without a Shop leaves CurrentShopID null and the popup unchanged.
        CurrentShopID = shop != null ? shop.apiId : null;

        if(shop != null) {
            Asset asset = shop.logoAsset;
            String imageUrl = null;
            if(asset != null)
                imageUrl = asset.remoteUrl;

            if(asset == null || asset.remoteUrl == null)
                Glide.with(getActivity())
                        .load(R.drawable.img_product_dft)
                        .into( ShopImg);
            else
                Glide.with(getActivity())
                    .load(imageUrl)
                    .into( ShopImg);
            ShopName.setText(shop.name);
            ShopAddress.setText(shop.address);
            mPopupView.setVisibility(View.VISIBLE);
        }
        marker.hideInfoWindow();
        // Returning false leaves the map's default marker-click handling in effect.
        return false;
    }
}
