// Stand-in for the AMap SDK's MapView: a plain View with no map tiles; it draws the markers and my
// location at their projected points, and turns taps and drags into marker/map clicks and camera moves.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;

public class MapView extends View {
    private AMap mMap;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mDownX, mDownY, mLastX, mLastY;
    private boolean mDragging;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AMap getMap() {
        if (mMap == null) {
            mMap = new AMap(this);
        }
        return mMap;
    }

    public void onCreate(Bundle savedInstanceState) {
        getMap();
        if (savedInstanceState != null && savedInstanceState.containsKey("amap.zoom")) {
            mMap.mCamera = new CameraPosition(new LatLng(savedInstanceState.getDouble("amap.lat"),
                    savedInstanceState.getDouble("amap.lng")), savedInstanceState.getFloat("amap.zoom"));
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (mMap.mMapLoadedListener != null) {
                    mMap.mMapLoadedListener.onMapLoaded();
                }
            }
        });
    }

    public void onResume() {
        getMap().activateLocation();
    }

    public void onPause() {
        // Nothing renders in the background here.
    }

    /**
     * Only the marker list is cleared in this stub, and the map's listeners, camera and location
     * source stay; the AMap SDK's MapView.onDestroy destroys the map as a whole.
     */
    public void onDestroy() {
        getMap().mMarkers.clear();
    }

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition camera = getMap().mCamera;
        outState.putDouble("amap.lat", camera.target.latitude);
        outState.putDouble("amap.lng", camera.target.longitude);
        outState.putFloat("amap.zoom", camera.zoom);
    }

    int mapWidth() {
        return getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
    }

    int mapHeight() {
        return getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = event.getX();
                mDownY = mLastY = event.getY();
                mDragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (Math.hypot(event.getX() - mDownX, event.getY() - mDownY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    mDragging = true;
                }
                if (mDragging) {
                    getMap().pan(event.getX() - mLastX, event.getY() - mLastY, false);
                    mLastX = event.getX();
                    mLastY = event.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    getMap().pan(event.getX() - mLastX, event.getY() - mLastY, true);
                } else {
                    getMap().tap(new Point(Math.round(event.getX()), Math.round(event.getY())));
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xFFEDE9E0);
        Projection projection = getMap().getProjection();
        for (Marker marker : mMap.mMarkers) {
            Point p = projection.toScreenLocation(marker.getPosition());
            if (marker.isVisible() && marker.getIcon() != null) {
                Bitmap icon = marker.getIcon().getBitmap();
                canvas.drawBitmap(icon, p.x - icon.getWidth() / 2f, p.y - icon.getHeight(), null);
            }
        }
        if (mMap.mMyLocation != null) {
            Point p = projection.toScreenLocation(new LatLng(mMap.mMyLocation.getLatitude(), mMap.mMyLocation.getLongitude()));
            mPaint.setColor(0xFF2E7DF6);
            canvas.drawCircle(p.x, p.y, 8 * getResources().getDisplayMetrics().density, mPaint);
        }
    }
}
