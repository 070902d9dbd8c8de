// Stand-in for the AMap SDK's Projection: Web-Mercator with 256-pixel tiles, the camera's target at
// the centre of a view of the given size.
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.VisibleRegion;

public class Projection {
    private final double mWorld;
    private final double mCenterX;
    private final double mCenterY;
    private final int mWidth;
    private final int mHeight;

    Projection(CameraPosition camera, int width, int height) {
        mWorld = 256 * Math.pow(2, camera.zoom);
        mCenterX = x(camera.target.longitude);
        mCenterY = y(camera.target.latitude);
        mWidth = width;
        mHeight = height;
    }

    private double x(double lng) {
        return (lng + 180) / 360 * mWorld;
    }

    private double y(double lat) {
        double sin = Math.sin(Math.toRadians(lat));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * mWorld;
    }

    public Point toScreenLocation(LatLng latLng) {
        return new Point((int) Math.round(x(latLng.longitude) - mCenterX + mWidth / 2.0),
                (int) Math.round(y(latLng.latitude) - mCenterY + mHeight / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        double px = mCenterX + point.x - mWidth / 2.0;
        double py = mCenterY + point.y - mHeight / 2.0;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * py / mWorld))));
        return new LatLng(lat, px / mWorld * 360 - 180);
    }

    /** nearLeft is the bottom-left corner of the view, farRight the top-right one. */
    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(fromScreenLocation(new Point(0, mHeight)), fromScreenLocation(new Point(mWidth, 0)));
    }
}
