package com.garmetro.map.activity;

import android.content.Context;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

/**
 * The user's own position on the osmdroid map of fragment/MapFragment, fed by the GPS provider.
 */
public class LocationOverlay extends MyLocationNewOverlay {

    public LocationOverlay(Context context, GpsMyLocationProvider provider, MapView mapView) {
        super(context, provider, mapView);
    }
}
