package com.garmetro.map.mapbox;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.garmetro.map.mapbox.station.MapFeature2;
import com.mapbox.mapboxsdk.annotations.Annotation;
import com.mapbox.mapboxsdk.annotations.BaseMarkerViewOptions;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerView;
import com.mapbox.mapboxsdk.annotations.MarkerViewManager;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Projection;
import com.mapbox.mapboxsdk.maps.UiSettings;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.Source;
import com.mapbox.geojson.Feature;

import java.util.List;

/**
 * The map that CKSupportMapFragment hands to its MapReadyCallback: the MapboxMap calls the old
 * screens make, with camera moves passing through the fragment's tracking rules.
 */
public interface CKMapboxMap {

    /**
     * A tap on the map: with the map feature under it, or on empty map.
     */
    interface OnMapClickListener {
        void onMapClick(MapFeature2 feature);

        void onMapClick();
    }

    void snapshot(MapboxMap.SnapshotReadyCallback callback);

    float getHeight();

    CameraPosition getCameraPosition();

    UiSettings getUiSettings();

    void setOnCameraChangeListener(MapboxMap.OnCameraChangeListener listener);

    void setOnMapClickListener(OnMapClickListener listener);

    void setOnMapLongClickListener(MapboxMap.OnMapLongClickListener listener);

    List<Marker> getMarkers();

    void animateCamera(CameraUpdate update);

    void animateCamera(CameraUpdate update, MapboxMap.CancelableCallback callback);

    void setCameraPosition(CameraPosition position);

    CameraPosition getCameraPosition(CameraUpdate update);

    void addImage(String name, Bitmap bitmap);

    void removeLayer(Layer layer);

    void removeSource(Source source);

    void addSource(Source source);

    void addLayerBelow(Layer layer, String belowLayer);

    void removeImage(String name);

    void addLayer(Layer layer);

    MarkerView addMarker(BaseMarkerViewOptions markerViewOptions);

    MarkerView addMarker(BaseMarkerViewOptions markerViewOptions, MarkerViewManager.OnMarkerViewAddedListener markerViewAddedListener);

    void deselectMarkers();

    void selectMarker(Marker marker);

    void removeMarker(Marker marker);

    void removeAnnotations(List<? extends Annotation> annotationList);

    List<MarkerView> addMarkerViews(List<? extends BaseMarkerViewOptions> markerViewOptions);

    MarkerViewManager getMarkerViewManager();

    List<Marker> getSelectedMarkers();

    Projection getProjection();

    List<Feature> queryRenderedFeatures(RectF rect);
}
