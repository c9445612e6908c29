package com.garmetro.map.activity;

import android.view.View;

import org.osmdroid.util.GeoPoint;

/**
 * Moves the map to the user's position once the location overlay has a fix.
 */
final class LocationIconClickListener implements View.OnClickListener {
    final PoiDetailActivity activity;

    LocationIconClickListener(PoiDetailActivity poiDetailActivity) {
        this.activity = poiDetailActivity;
    }

    @Override
    public final void onClick(View v) {
        GeoPoint myLocation = this.activity.mapFragment.myLocationOverlay.getMyLocation();
        if (myLocation != null) {
            this.activity.mapFragment.mapView.getController().animateTo(myLocation);
        }
    }
}
