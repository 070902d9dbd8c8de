// Stand-in for the AMap SDK's UiSettings: keeps which controls are on (no controls are drawn here).
package com.amap.api.maps;

public class UiSettings {
    boolean mScaleControls;
    boolean mZoomControls = true;
    boolean mMyLocationButton;

    public void setScaleControlsEnabled(boolean enabled) {
        mScaleControls = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        mZoomControls = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        mMyLocationButton = enabled;
    }
}
