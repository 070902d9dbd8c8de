// Stand-in for the AMap SDK's Marker: a point on the map with an icon, title and an object.
package com.amap.api.maps.model;

import java.util.List;

public class Marker {
    private final MarkerOptions mOptions;
    private final List<Marker> mOwner;
    private Object mObject;

    /** owner is the map's marker list; remove() takes the marker out of it. */
    public Marker(MarkerOptions options, List<Marker> owner) {
        mOptions = options;
        mOwner = owner;
    }

    public LatLng getPosition() {
        return mOptions.mPosition;
    }

    public String getTitle() {
        return mOptions.mTitle;
    }

    public BitmapDescriptor getIcon() {
        return mOptions.mIcon;
    }

    public boolean isVisible() {
        return mOptions.mVisible;
    }

    public void setObject(Object object) {
        mObject = object;
    }

    public Object getObject() {
        return mObject;
    }

    /** No info window is drawn here: MapFragment shows its own popup. */
    public void hideInfoWindow() {
    }

    public void remove() {
        mOwner.remove(this);
    }
}
