package com.garmetro.map.activity;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;

/**
 * Keeps the user's latest position under "lat" and "lng" in the map preferences, where
 * subway/CustomWebviewActivity reads it.
 */
final class PoiLocationListener implements AMapLocationListener {
    final PoiDetailActivity activity;

    PoiLocationListener(PoiDetailActivity poiDetailActivity) {
        this.activity = poiDetailActivity;
    }

    @Override
    public final void onLocationChanged(AMapLocation location) {
        if (location != null && location.getErrorCode() == 0) {
            this.activity.preferences.edit()
                    .putString("lat", String.valueOf(location.getLatitude()))
                    .putString("lng", String.valueOf(location.getLongitude()))
                    .apply();
        }
    }
}
