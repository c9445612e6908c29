/*
 * Keeps the set of BaseMarker views shown on a CKMapView and keeps them lined up with the map.
 * addMarker gives each marker the map's Projection, attaches its view to the map view, wires
 * clicks to one shared listener and records the marker. Registering as a camera listener makes
 * every camera change reposition all recorded markers. onDestroy should be called to unregister
 * that listener.
 */
package com.garmetro.map.mapbox.marker.content;

import android.view.View;

import com.garmetro.map.mapbox.CKMapView;
import com.garmetro.map.utils.SingleClickListener;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.util.ArrayList;
import java.util.List;

public final class MarkerManager implements MapView.OnCameraDidChangeListener {

    OnMarkerClickListener listener;
    private final CKMapView mapView;
    /**
     * Each marker gets its Projection from this map in addMarker.
     */
    private final MapboxMap mapboxMap;
    private final List<BaseMarker> markers = new ArrayList<>();

    public MarkerManager(CKMapView mapView, MapboxMap mapboxMap) {
        this.mapView = mapView;
            this.mapboxMap = mapboxMap;
        this.mapView.addOnCameraDidChangeListener(this);
    }

    /**
     * Only clears the list and unregisters the listener. Marker views stay attached to mapView.
     */
    public final void onDestroy() {
        markers.clear();
        mapView.removeOnCameraDidChangeListener(this);
    }

    public final List<BaseMarker> getMarkers() {
        // Returns a copy, so callers can't change the managed list.
        return new ArrayList<>(markers);
    }

    /**
     * isAssignableFrom also matches subclasses; for example, BaseMarker.class returns every
     * marker.
     */
    public final List<BaseMarker> getMarkers(Class<?> type) {
        List<BaseMarker> markers = new ArrayList<>();
        for (BaseMarker baseMarker : this.markers) {
            if (type.isAssignableFrom(baseMarker.getClass())) {
                markers.add(baseMarker);
            }
        }
        return markers;
    }

    public final void addMarker(final BaseMarker marker) {
        // Adding the same marker twice, or adding one after the map view is destroyed, is ignored.
        if (mapView.isDestroyed() || markers.contains(marker)) {
            return;
        }
        // setProjection already tries to position the view, but the marker is positioned again at
        // the end once its view is attached.
        marker.setProjection(mapboxMap.getProjection());
        mapView.addView(marker.getView());
        marker.getView().setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(final View view) {
                if (listener != null) {
                    listener.onMarkerViewClicked(marker);
                }
            }
        });
        markers.add(marker);
        marker.updatePosition();
    }

    public final void addMarkers(List<BaseMarker> markerList) {
        for (BaseMarker baseMarker : markerList) {
            addMarker(baseMarker);
        }
    }

    public final void removeMarker(final BaseMarker marker) {
        // Markers that aren't managed are ignored. Clearing the click listener drops the view's
        // reference to this manager's callback.
        if (mapView.isDestroyed() || !markers.contains(marker)) {
            return;
        }
        marker.getView().setOnClickListener(null);
        mapView.removeView(marker.getView());
        markers.remove(marker);
    }

    public final void removeMarkers(Class<?> type) {
        // Iterates over a copy because removeMarker removes from markers during the loop.
        for (BaseMarker baseMarker : new ArrayList<>(markers)) {
            if (type.isAssignableFrom(baseMarker.getClass())) {
                removeMarker(baseMarker);
            }
        }
    }

    public final void removeMarkers(List<BaseMarker> markerList) {
        for (BaseMarker baseMarker : markerList) {
            removeMarker(baseMarker);
        }
    }

    public final void setClickEventListener(OnMarkerClickListener listener) {
        this.listener = listener;
    }

    private void refreshMarkers() {
        for (BaseMarker baseMarker : markers) {
            baseMarker.updatePosition();
        }
    }

    @Override
    public final void onCameraDidChange(boolean animated) {
        refreshMarkers();
    }


    public interface OnMarkerClickListener {
        void onMarkerViewClicked(BaseMarker baseMarker);
    }
}
