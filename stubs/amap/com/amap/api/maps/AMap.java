// Stand-in for the AMap SDK's AMap: keeps the camera, the markers and my location; camera changes
// reach the OnCameraChangeListener on the main looper, as the real map reports them.
package com.amap.api.maps;

import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the map's state in fields that MapView and Marker in this package read, and each change
 * calls invalidate on the view. Every camera move, whether from moveCamera, pan or a marker tap
 * that its listener does not consume, goes through changeCamera, which stores the camera at once
 * but posts the listener calls to the main looper. The current location reaches the map only after
 * both setLocationSource and setMyLocationEnabled(true) have been called.
 */
public class AMap {
    private final MapView mView;
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final UiSettings mUiSettings = new UiSettings();
    final List<Marker> mMarkers = new ArrayList<Marker>();
    CameraPosition mCamera = new CameraPosition(new LatLng(39.90923, 116.397428), 10);
    Location mMyLocation;
    private LocationSource mLocationSource;
    private boolean mMyLocationEnabled;
    OnMapLoadedListener mMapLoadedListener;
    private OnCameraChangeListener mCameraChangeListener;
    private OnMarkerClickListener mMarkerClickListener;
    private OnMapClickListener mMapClickListener;

    private final LocationSource.OnLocationChangedListener mMyLocationListener = new LocationSource.OnLocationChangedListener() {
        @Override
        public void onLocationChanged(Location location) {
            mMyLocation = location;
            mView.invalidate();
        }
    };

    AMap(MapView view) {
        mView = view;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setLocationSource(LocationSource source) {
        mLocationSource = source;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
        activateLocation();
    }

    void activateLocation() {
        if (mMyLocationEnabled && mLocationSource != null) {
            mLocationSource.activate(mMyLocationListener);
        }
    }

    public void setOnMapLoadedListener(OnMapLoadedListener listener) {
        mMapLoadedListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mCameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    /** No info window is drawn here (see Marker.hideInfoWindow): its listener and adapter are not called. */
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mMapClickListener = listener;
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public void moveCamera(CameraUpdate update) {
        changeCamera(update.applyTo(mCamera), true);
    }

    /** Sets the camera; the listener hears of it on the main looper (finished: the move has ended). */
    void changeCamera(final CameraPosition camera, final boolean finished) {
        mCamera = camera;
        mView.invalidate();
        mMain.post(new Runnable() {
            @Override
            public void run() {
                if (mCameraChangeListener != null) {
                    mCameraChangeListener.onCameraChange(camera);
                    if (finished) {
                        mCameraChangeListener.onCameraChangeFinish(camera);
                    }
                }
            }
        });
    }

    public Projection getProjection() {
        return new Projection(mCamera, mView.mapWidth(), mView.mapHeight());
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, mMarkers);
        mMarkers.add(marker);
        mView.invalidate();
        return marker;
    }

    /** The markers whose position is inside the view. */
    public List<Marker> getMapScreenMarkers() {
        Projection projection = getProjection();
        List<Marker> onScreen = new ArrayList<Marker>();
        for (Marker marker : mMarkers) {
            Point p = projection.toScreenLocation(marker.getPosition());
            if (p.x >= 0 && p.y >= 0 && p.x <= mView.mapWidth() && p.y <= mView.mapHeight()) {
                onScreen.add(marker);
            }
        }
        return onScreen;
    }

    /** A tap at a view point: the top marker under it (icon above its position), else the map. */
    void tap(Point point) {
        Projection projection = getProjection();
        for (int i = mMarkers.size() - 1; i >= 0; i--) {
            Marker marker = mMarkers.get(i);
            Point p = projection.toScreenLocation(marker.getPosition());
            int w = marker.getIcon() != null ? marker.getIcon().getBitmap().getWidth() : 24;
            int h = marker.getIcon() != null ? marker.getIcon().getBitmap().getHeight() : 24;
            if (marker.isVisible() && Math.abs(point.x - p.x) <= Math.max(w / 2, 12)
                    && point.y <= p.y + 12 && point.y >= p.y - Math.max(h, 24)) {
                // Not consumed by the listener: the map centres the marker.
                if (mMarkerClickListener == null || !mMarkerClickListener.onMarkerClick(marker)) {
                    moveCamera(CameraUpdateFactory.changeLatLng(marker.getPosition()));
                }
                return;
            }
        }
        if (mMapClickListener != null) {
            mMapClickListener.onMapClick(projection.fromScreenLocation(point));
        }
    }

    /** A drag by (dx, dy) pixels moves the target the other way. */
    void pan(float dx, float dy, boolean finished) {
        Point centre = new Point(Math.round(mView.mapWidth() / 2f - dx), Math.round(mView.mapHeight() / 2f - dy));
        changeCamera(new CameraPosition(getProjection().fromScreenLocation(centre), mCamera.zoom), finished);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }
}
