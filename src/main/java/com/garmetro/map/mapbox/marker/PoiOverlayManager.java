/*
 * Keeps POI markers on the map in step with what should be shown, through two separate paths.
 * refreshBriefPoiOverlays compares a brief POI feature list with the ids in markerIds on a
 * MarkerManager. It keeps matching markers, removes the rest, adds new ones, and calls the
 * listener once kept plus newly laid-out markers reach the feature count. refreshBasicPoiOverlays
 * queries area and city nodes for the visible box and zoom on a MapboxMap, then compares them with
 * basicPoiMarkers by POI id. removeAll clears only the brief markers and their ids;
 * basicPoiMarkers is left as it is.
 */
package com.garmetro.map.mapbox.marker;

import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.cache.PoiManager;
import com.garmetro.map.cache.PoiNode;
import com.garmetro.map.mapbox.MapboxUtils;
import com.garmetro.map.mapbox.CKMapContainer;
import com.garmetro.map.mapbox.marker.content.BaseMarker;
import com.garmetro.map.mapbox.marker.content.MarkerManager;
import com.garmetro.map.mapbox.marker.poi.BriefPoiMarker;
import com.garmetro.map.mapbox.marker.poi.PoiMarkerView;
import com.garmetro.map.mapbox.marker.poi.PoiMarkerViewOptions;
import com.garmetro.map.mapbox.station.BriefPoiFeature;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class PoiOverlayManager {
    private HashSet<String> visibleIds = new HashSet<>(10);
    private ArrayList<BriefPoiFeature> briefPois = new ArrayList<>(10);
    private HashSet<String> removedIds = new HashSet<>(10);
    private HashSet<String> markerIds = new HashSet<>();
    /**
     * POI id to marker, used only by the MapboxMap path. It holds exactly the area and city
     * markers that path added and has not yet removed.
     */
    private HashMap<String, PoiMarkerView> basicPoiMarkers = new HashMap<>();

    public final void removeAll(CKMapContainer mapView) {
        // Without a map, nothing is removed and markerIds is kept.
        if (mapView.getMapboxMap() == null) {
            return;
        }
        mapView.removeMarkers(BriefPoiMarker.class);
        markerIds.clear();
    }

    public final void refreshBriefPoiOverlays(final MarkerManager markerManager, List<BriefPoiFeature> features, final MarkersAddedListener markerAddedListener) {
        this.visibleIds.clear();
        this.briefPois.clear();
        for (int i = 0; i < features.size(); i++) {
            BriefPoiFeature feature = features.get(i);
            if (feature != null) {
                // Example: markerIds {a, b} and features [b, c] give visibleIds {b} and briefPois
                // [c]. Below, a's marker is removed and c gets a new marker.
                if (this.markerIds.contains(feature.id)) {
                    this.visibleIds.add(feature.id);
                } else {
                    this.briefPois.add(feature);
                }
            }
        }

        this.removedIds.clear();
        for (String markId : markerIds) {
            if (!this.visibleIds.contains(markId)) {
                this.removedIds.add(markId);
            }
        }

        markerIds.removeAll(this.removedIds);
        // Counts kept and newly laid-out markers; the listener fires once all features have a marker
        final int[] addedMarkersCount = new int[1];
        List<BaseMarker> markers = markerManager.getMarkers(BriefPoiMarker.class);
        // Kept markers add to the count straight away. With 3 features, 2 kept and 1 new, the
        // count reaches 2 here and reaches 3 when the new marker lays out, which is when the
        // listener fires.
        for (int i = markers.size() - 1; i >= 0; i--) {
            BriefPoiMarker marker = (BriefPoiMarker) markers.get(i);
            BriefPoiFeature feature = marker.getProperties();
            if (feature != null && this.visibleIds.contains(feature.id)) {
                addedMarkersCount[0] += 1;
                // The check runs only on an increment. So an empty list, null entries (skipped but
                // still counted in size) or repeated ids can keep the count from ever equalling
                // features.size(), and the listener is then not called.
                if (addedMarkersCount[0] == features.size()) {
                    markerAddedListener.onMarkersAdded();
                }
            } else {
                markerManager.removeMarker(marker);
            }
        }

        for (int size = this.briefPois.size(), i = 0; i < size; ++i) {
            BriefPoiFeature feature = this.briefPois.get(i);
            addPoiMarker(markerManager, feature, new BriefPoiMarker.OnViewLayoutListener() {
                @Override
                public final void onViewLayout() {
                    // Runs when the new marker's view is laid out, which may be after this method
                    // has returned. That is why the count lives in a one-element array the
                    // callback can change.
                    ++addedMarkersCount[0];
                    if (addedMarkersCount[0] == features.size()) {
                        markerAddedListener.onMarkersAdded();
                    }
                }
            });
            markerIds.add(feature.id);
        }
    }

    private static void addPoiMarker(MarkerManager markerManager, BriefPoiFeature properties, BriefPoiMarker.OnViewLayoutListener listener) {
        LatLng position = new LatLng(properties.getGeometry().latitude(), properties.getGeometry().longitude());
        BriefPoiMarker marker = new BriefPoiMarker(CKMapApplication.getContext(), position, listener);
        marker.setProperties(properties);
        markerManager.addMarker(marker);
    }

    /**
     * Mapbox 5 maps: keeps the area and city markers in step with the area and city nodes of the
     * visible box, keyed by POI id; the listener hears when new markers were added.
     */
    public final void refreshBasicPoiOverlays(MapboxMap mapboxMap, MarkersAddedListener markerAddedListener) {
        // Rounds to the nearest whole zoom level, e.g. 12.4 gives 12 and 12.5 gives 13.
        int zoom = (int) Math.round(mapboxMap.getCameraPosition().zoom);
        ArrayList<PoiNode> nodes = PoiManager.getInstance().queryAreas(MapboxUtils.getVisibleBox(mapboxMap), zoom);
        HashSet<String> nodeIds = new HashSet<>();
        for (PoiNode node : nodes) {
            nodeIds.add(node.data.poiId);
        }
        // Removing through the iterator lets entries be dropped while the map is walked without a
        // ConcurrentModificationException.
        Iterator<Map.Entry<String, PoiMarkerView>> iterator = basicPoiMarkers.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, PoiMarkerView> entry = iterator.next();
            // Matches against all queried node ids, so a marker stays while its node is still in
            // the box.
            if (!nodeIds.contains(entry.getKey())) {
                mapboxMap.removeMarker(entry.getValue());
                iterator.remove();
            }
        }
        boolean added = false;
        for (PoiNode node : nodes) {
            String type = node.data.getType();
            // Only area and city nodes that have no marker yet get one. Other node types are
            // queried but never drawn here.
            if (!basicPoiMarkers.containsKey(node.data.poiId) && ("area".equals(type) || "city".equals(type))) {
                PoiMarkerView marker = (PoiMarkerView) mapboxMap.addMarker(new PoiMarkerViewOptions().node(node)
                        .position(new LatLng(node.lat, node.lng)));
                basicPoiMarkers.put(node.data.poiId, marker);
                added = true;
            }
        }
        // Called only when at least one marker was added; a refresh that only removes markers
        // stays silent.
        if (added && markerAddedListener != null) {
            markerAddedListener.onMarkersAdded();
        }
    }

    public interface MarkersAddedListener {
        void onMarkersAdded();
    }
}
