package com.garmetro.map.mapbox;

import android.graphics.Bitmap;
import android.graphics.RectF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garmetro.map.mapbox.station.MapFeature2;
import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.annotations.Annotation;
import com.mapbox.mapboxsdk.annotations.BaseMarkerViewOptions;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerView;
import com.mapbox.mapboxsdk.annotations.MarkerViewManager;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Projection;
import com.mapbox.mapboxsdk.maps.UiSettings;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.List;

/**
 * The tests' host for the old main modes: nothing in the app hosts them, so the tests hand
 * MainContainerBaseFragment.onCKMapReady this map controller (CKMap) of a CKMapContainer. The map
 * calls go to the container's MapboxMap; camera moves and map taps go through the container, so its
 * map-mode rules and its feature lookup of a tap apply.
 */
public class CKMapContainerMap implements CKMap {

    private final CKMapContainer container;
    private final MapboxMap map;

    /** Only once the container's map is ready (CKMapContainer.CKMapReadyListener). */
    public CKMapContainerMap(@NonNull CKMapContainer container) {
        this.container = container;
        this.map = container.getMapboxMap();
    }

    @Override
    public void snapshot(MapboxMap.SnapshotReadyCallback callback) {
        map.snapshot(callback);
    }

    @Override
    public float getHeight() {
        return map.getHeight();
    }

    @Override
    public CameraPosition getCameraPosition() {
        return map.getCameraPosition();
    }

    @Override
    public UiSettings getUiSettings() {
        return map.getUiSettings();
    }

    @Override
    public void setOnCameraChangeListener(MapboxMap.OnCameraChangeListener listener) {
        map.setOnCameraChangeListener(listener);
    }

    @Override
    public void setOnMapClickListener(@Nullable final OnMapClickListener listener) {
        container.setOnCKMapClickListener(listener == null ? null : new CKMapContainer.CKMapClickListener() {
            @Override
            public void onCKMapClick(LatLng point, MapFeature2 feature) {
                listener.onMapClick(point, feature);
            }
        });
    }

    @Override
    public void setOnMapLongClickListener(MapboxMap.OnMapLongClickListener listener) {
        map.setOnMapLongClickListener(listener);
    }

    @Override
    public List<Marker> getMarkers() {
        return map.getMarkers();
    }

    @Override
    public void animateCamera(CameraUpdate update) {
        container.animateCamera(update);
    }

    @Override
    public void animateCamera(CameraUpdate update, MapboxMap.CancelableCallback callback) {
        container.animateCamera(update, callback);
    }

    @Override
    public void setCameraPosition(CameraPosition position) {
        container.setCameraPosition(position);
    }

    @Override
    public CameraPosition getCameraPosition(CameraUpdate update) {
        return update.getCameraPosition(map);
    }

    @Override
    public void addImage(String name, Bitmap bitmap) {
        map.addImage(name, bitmap);
    }

    @Override
    public void removeLayer(Layer layer) {
        map.removeLayer(layer);
    }

    @Override
    public void removeLayer(String id) {
        map.removeLayer(id);
    }

    @Override
    public void removeSource(Source source) {
        map.removeSource(source);
    }

    @Override
    public void addSource(Source source) {
        map.addSource(source);
    }

    @Override
    public void removeSource(String id) {
        map.removeSource(id);
    }

    @Override
    public Layer getLayerById(String id) {
        return map.getLayer(id);
    }

    @Override
    public Source getSourceById(String id) {
        return map.getSource(id);
    }

    @Override
    public void addLayerBelow(Layer layer, String belowLayer) {
        map.addLayerBelow(layer, belowLayer);
    }

    @Override
    public void removeImage(String name) {
        map.removeImage(name);
    }

    @Override
    public void addLayer(Layer layer) {
        map.addLayer(layer);
    }

    @Override
    public MarkerView addMarker(BaseMarkerViewOptions markerViewOptions) {
        return map.addMarker(markerViewOptions);
    }

    @Override
    public MarkerView addMarker(BaseMarkerViewOptions markerViewOptions, MarkerViewManager.OnMarkerViewAddedListener markerViewAddedListener) {
        return map.addMarker(markerViewOptions, markerViewAddedListener);
    }

    @Override
    public void deselectMarkers() {
        map.deselectMarkers();
    }

    @Override
    public void selectMarker(Marker marker) {
        map.selectMarker(marker);
    }

    @Override
    public void removeMarker(Marker marker) {
        map.removeMarker(marker);
    }

    @Override
    public void removeAnnotations(List<? extends Annotation> annotationList) {
        map.removeAnnotations(annotationList);
    }

    @Override
    public List<MarkerView> addMarkerViews(List<? extends BaseMarkerViewOptions> markerViewOptions) {
        return map.addMarkerViews(markerViewOptions);
    }

    @Override
    public MarkerViewManager getMarkerViewManager() {
        return map.getMarkerViewManager();
    }

    @Override
    public List<Marker> getSelectedMarkers() {
        return map.getSelectedMarkers();
    }

    @Override
    public Projection getProjection() {
        return map.getProjection();
    }

    @Override
    public MapboxMap getMapboxMap() {
        return map;
    }

    @Override
    public List<Feature> queryRenderedFeatures(RectF rect) {
        return map.queryRenderedFeatures(rect);
    }
}
