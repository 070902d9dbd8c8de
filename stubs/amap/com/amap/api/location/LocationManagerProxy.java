// Stand-in for the AMap location SDK's LocationManagerProxy: no GPS here, so the fix is the one the
// system properties almezo.location.lat / almezo.location.lng give (default: central Beijing).
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class LocationManagerProxy {
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final Map<AMapLocationListener, Runnable> mRequests = new HashMap<AMapLocationListener, Runnable>();

    public static LocationManagerProxy getInstance(Context context) {
        return new LocationManagerProxy();
    }

    /** Delivers the current fix on the main looper, then every minTime ms when it moved minDistance metres. */
    public void requestLocationData(final String provider, final long minTime, final float minDistance,
                                    final AMapLocationListener listener) {
        removeUpdates(listener);
        Runnable fix = new Runnable() {
            private AMapLocation mLast;

            @Override
            public void run() {
                AMapLocation location = new AMapLocation(provider);
                location.setLatitude(Double.parseDouble(System.getProperty("almezo.location.lat", "39.9087")));
                location.setLongitude(Double.parseDouble(System.getProperty("almezo.location.lng", "116.3975")));
                location.setTime(System.currentTimeMillis());
                if (mLast == null || mLast.distanceTo(location) >= minDistance) {
                    mLast = location;
                    listener.onLocationChanged(location);
                }
                if (minTime > 0 && mRequests.get(listener) == this) {
                    mMain.postDelayed(this, minTime);
                }
            }
        };
        mRequests.put(listener, fix);
        mMain.post(fix);
    }

    public void removeUpdates(AMapLocationListener listener) {
        Runnable fix = mRequests.remove(listener);
        if (fix != null) {
            mMain.removeCallbacks(fix);
        }
    }

    public void destroy() {
        for (Runnable fix : mRequests.values()) {
            mMain.removeCallbacks(fix);
        }
        mRequests.clear();
    }
}
