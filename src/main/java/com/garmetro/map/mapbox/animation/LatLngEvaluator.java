/*
 * Interpolates a map position linearly between two coordinates, for use as an Android property
 * animation evaluator.
 */
package com.garmetro.map.mapbox.animation;

import android.animation.TypeEvaluator;

import com.mapbox.mapboxsdk.geometry.LatLng;

public final class LatLngEvaluator implements TypeEvaluator<LatLng> {
    /**
     * Every call overwrites and returns this same instance, so a caller that keeps a value must
     * copy it.
     */
    private LatLng resultLatLng = new LatLng();

    @Override
    public final LatLng evaluate(float fraction, LatLng startLatLng, LatLng endLatLng) {
        resultLatLng.setLatitude(startLatLng.getLatitude() + (endLatLng.getLatitude() - startLatLng.getLatitude()) * fraction);
        resultLatLng.setLongitude(startLatLng.getLongitude() + (endLatLng.getLongitude() - startLatLng.getLongitude()) * fraction);
        return resultLatLng;
    }
}
