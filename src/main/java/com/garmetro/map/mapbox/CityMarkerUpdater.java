/*
 * Keeps the map's area and city markers in step with the POIs the cache returns for the visible
 * box at the rounded zoom. updateMarkers compares the returned ids with the markers map, which is
 * keyed by POI id and records what this updater put into the container. It removes stale markers,
 * adds markers for new ids, then hides markers that overlap lighter ones. clearMarkers empties the
 * container and the map together so the two stay in agreement.
 */
package com.garmetro.map.mapbox;

import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.cache.BoundingBox;
import com.garmetro.map.cache.PoiManager;
import com.garmetro.map.cache.PoiNode;
import com.garmetro.map.entity.AreaEntity;
import com.garmetro.map.entity.CityEntity;
import com.garmetro.map.manager.AreasManager;
import com.garmetro.map.mapbox.marker.content.MarkerManager;
import com.garmetro.map.mapbox.marker.poi.AreaMarker;
import com.garmetro.map.mapbox.marker.poi.BaseMarker;
import com.garmetro.map.mapbox.marker.poi.CityMarker;
import com.garmetro.map.utils.CKUtil;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public final class CityMarkerUpdater {
    /**
     * Scratch set reused across calls and cleared around each use.
     */
    private HashSet<String> removedKeys = new HashSet<>();
    HashMap<String, BaseMarker> markers = new HashMap<>();

    final void updateMarkers(MapboxMap mapboxMap, MarkerManager markerContainer) {
        if (null == mapboxMap ||
                null == markerContainer) {
            return;
        }

        // The zoom is rounded to the nearest whole level before the query, so 11.5 becomes 12.
        int zoom = (int) Math.round(mapboxMap.getCameraPosition().zoom);
        BoundingBox visibleBox = MapboxUtils.getVisibleBox(mapboxMap);

        // 1. query new pois
        ArrayList<PoiNode> newNodes = PoiManager.getInstance().queryAreas(visibleBox, zoom);

        // 2. calc to-be-removed markers
        List<String> newMarkerIds = new ArrayList<>();
        for (PoiNode node : newNodes) {
            newMarkerIds.add(node.data.poiId);
        }

        removedKeys.clear();
        for (String key : markers.keySet()) {
            // newMarkerIds is a list, so each of these checks scans it from the start.
            if (!newMarkerIds.contains(key)) {
                removedKeys.add(key);
            }
        }

        // 3. remove these markers
        for (String key : removedKeys) {
            markerContainer.removeMarker(markers.get(key));
            markers.remove(key);
        }

        // 4. add new markers
        removedKeys.clear();
        for (PoiNode node : newNodes) {
            // Markers that already exist are kept unchanged. A node of any type other than area or
            // city gets no marker and is offered again on the next update.
            if (!markers.containsKey(node.data.poiId)) {
                BaseMarker marker = createMarker(node);
                if (null != marker) {
                    markerContainer.addMarker(marker);
                    markers.put(node.data.poiId, marker);
                }
            }
        }

        // 5. resolve overlapping between markers
        resolveOverlaps();
    }

    final void clearMarkers(CKMapContainer mapContainer) {
        mapContainer.removeMarkers(AreaMarker.class);
        mapContainer.removeMarkers(CityMarker.class);
        markers.clear();
    }

    /**
     * Every marker is first made visible again, then the markers are sorted by ascending weight.
     */
    private void resolveOverlaps() {
        for (BaseMarker marker : markers.values()) {
            marker.setCKNodeData(marker.getCKNodeData());
            marker.setIsVisible(Boolean.TRUE);
        }

        ArrayList<BaseMarker> values = new ArrayList<>(markers.values());
        Collections.sort(values, sMarkerOrderComparator);

        // Walks from the heaviest marker down and hides each one whose rect meets any lighter
        // marker's rect, so index 0 always stays visible. Hidden markers still block others. For
        // example, with weights 1, 2 and 3, where 1 meets 2 and 2 meets 3 but 1 does not meet 3,
        // both 2 and 3 are hidden.
        for (int i = values.size() - 1; i > 0; --i) {
            BaseMarker marker = values.get(i);
            for (int j = i - 1; j >= 0; --j) {
                BaseMarker next = values.get(j);
                if (CKUtil.rectsIntersect(marker.getRect(), next.getRect())) {
                    marker.setIsVisible(Boolean.FALSE);
                    break;
                }
            }
        }
    }

    private static MarkerOrderComparator sMarkerOrderComparator = new MarkerOrderComparator();

    /**
     * Returns null for any type other than area or city.
     */
    private static BaseMarker createMarker(PoiNode node) {
        BaseMarker marker = null;
        switch (node.data.getType()) {
            case "area":
                marker = new AreaMarker(CKMapApplication.getContext(), new LatLng(node.lat, node.lng));
                marker.setCKNodeData(node);
                break;
            case "city":
                marker = new CityMarker(CKMapApplication.getContext(), new LatLng(node.lat, node.lng));
                marker.setCKNodeData(node);
                break;
        }
        return marker;
    }

    static final class MarkerOrderComparator implements Comparator<BaseMarker> {

        @Override public final int compare(BaseMarker m1, BaseMarker m2) {
            return weightOf(m1) - weightOf(m2);
        }

        /**
         * An area weighs 1000000 plus its entity order and a city weighs 2000000 plus its order,
         * so areas sort before cities while orders stay below 1000000. A missing entity counts as
         * order 0, and other marker kinds weigh 0. For example, area order 5 gives 1000005 and
         * city order 3 gives 2000003.
         */
        private static int weightOf(BaseMarker marker) {
            int w = 0;
            if (marker instanceof AreaMarker) {
                AreaEntity entity = AreasManager.getAreaEntity(
                        marker.getCKNodeData().data.poiId);
                w = 1000000 + (entity != null ? entity.order : 0);
            } else if (marker instanceof CityMarker) {
                CityEntity cityEntity = AreasManager.getCityEntity(
                        marker.getCKNodeData().data.poiId);
                w = 2000000 + (cityEntity != null ? cityEntity.order : 0);
            }
            return w;
        }
    }

}
