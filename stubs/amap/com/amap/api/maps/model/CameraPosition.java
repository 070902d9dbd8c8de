// Stand-in for the AMap SDK's CameraPosition: where the camera looks and how far it is zoomed.
package com.amap.api.maps.model;

public class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = Math.max(3, Math.min(20, zoom));
    }
}
