// Stand-in for the Mapbox Android SDK (native renderer, can't load on the JVM): keeps the state the
// app sets and reads, draws nothing beyond a plain background.
package com.mapbox.mapboxsdk.location;

import android.location.Location;

import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

/**
 * The user-location puck: on activation it adds its source ("mapbox-location-source") and layers
 * to the style; each forced location moves the source's point; tracking camera modes move the
 * camera to it. No location engine runs.
 */
public final class LocationComponent {
    public static final String SOURCE_ID = "mapbox-location-source";
    public static final String SHADOW_LAYER = "mapbox-location-shadow-layer";
    public static final String FOREGROUND_LAYER = "mapbox-location-foreground-layer";

    private final MapboxMap mapboxMap;
    private LocationComponentActivationOptions activationOptions;
    private GeoJsonSource source;
    private boolean activated;
    private boolean enabled;
    private Location lastLocation;
    private int cameraMode = CameraMode.NONE;
    private int renderMode = RenderMode.NORMAL;

    public LocationComponent(MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
    }

    public void activateLocationComponent(LocationComponentActivationOptions options) {
        this.activationOptions = options;
        Style style = options.style();
        source = style.getSource(SOURCE_ID) instanceof GeoJsonSource ? (GeoJsonSource) style.getSource(SOURCE_ID) : null;
        if (source == null) {
            source = new GeoJsonSource(SOURCE_ID);
            style.addSource(source);
        }
        if (style.getLayer(SHADOW_LAYER) == null) {
            style.addLayer(new SymbolLayer(SHADOW_LAYER, SOURCE_ID));
        }
        if (style.getLayer(FOREGROUND_LAYER) == null) {
            style.addLayer(new SymbolLayer(FOREGROUND_LAYER, SOURCE_ID));
        }
        activated = true;
        applyVisibility();
        updateSource();
    }

    public boolean isLocationComponentActivated() { return activated; }

    public void setLocationComponentEnabled(boolean enabled) {
        checkActivated();
        this.enabled = enabled;
        applyVisibility();
    }

    public boolean isLocationComponentEnabled() { return enabled; }

    public void forceLocationUpdate(Location location) {
        checkActivated();
        if (location == null) return;
        lastLocation = location;
        updateSource();
        if (enabled && cameraMode >= CameraMode.TRACKING) {
            CameraPosition.Builder b = new CameraPosition.Builder().target(new LatLng(location.getLatitude(), location.getLongitude()));
            if (cameraMode == CameraMode.TRACKING_GPS && location.hasBearing()) b.bearing(location.getBearing());
            if (cameraMode == CameraMode.TRACKING_GPS_NORTH) b.bearing(0);
            mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(b.build()));
        }
    }

    public Location getLastKnownLocation() { return lastLocation; }

    public void setCameraMode(int cameraMode) {
        checkActivated();
        this.cameraMode = cameraMode;
    }

    public int getCameraMode() { return cameraMode; }

    public void setRenderMode(int renderMode) {
        checkActivated();
        this.renderMode = renderMode;
    }

    public int getRenderMode() { return renderMode; }

    public LocationComponentOptions getLocationComponentOptions() {
        return activationOptions == null ? null : activationOptions.locationComponentOptions();
    }

    private void checkActivated() {
        if (!activated) {
            throw new IllegalStateException("The LocationComponent has to be activated with one of the LocationComponent#activateLocationComponent overloads before any other methods are invoked.");
        }
    }

    private void updateSource() {
        if (source != null && lastLocation != null) {
            source.setGeoJson(Point.fromLngLat(lastLocation.getLongitude(), lastLocation.getLatitude()));
        }
    }

    private void applyVisibility() {
        Style style = activationOptions.style();
        for (String id : new String[]{SHADOW_LAYER, FOREGROUND_LAYER}) {
            Layer layer = style.getLayer(id);
            if (layer != null) layer.setProperties(PropertyFactory.visibility(enabled ? "visible" : "none"));
        }
    }
}
