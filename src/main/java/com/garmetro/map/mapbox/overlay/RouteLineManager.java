/*
 * Turns a route into what is needed to draw it on a Mapbox map: GeoJSON sources, RouteLayerGroup
 * line layers, dashed connectors from the requested start and end points to the route, and
 * optional station and mask overlays. The factory methods build these objects without touching the
 * map. addSource and addLineLayer attach them through style-loaded callbacks, and removeLineLayer
 * or clear take them off again. Transit routes get one source and layer group per step, other
 * routes a single line. Source ids carry a static route counter, so each manager gets its own set.
 */
package com.garmetro.map.mapbox.overlay;

import android.text.TextUtils;

import com.garmetro.map.entity.directions.DirectionRouteEntity;
import com.garmetro.map.entity.directions.DirectionStep;
import com.garmetro.map.entity.directions.DirectionTransitDetail;
import com.garmetro.map.manager.RouteCacheManager;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.util.ArrayList;
import java.util.List;

public final class RouteLineManager {

    /**
     * Raised in the constructor and read afterwards when ids are built, so the first manager's
     * sources are named like "line-source-1-0".
     */
    private static int routeCount = 0;
    /**
     * Package-visible so SourceRemover can read these sources and the endpoint ones when it
     * deletes them.
     */
    List<GeoJsonSource> lineSources;
    /**
     * Slot 0 holds the start connector, slot 1 the end connector; both stay null for the two-point
     * factory, so every loop over them checks for null.
     */
    GeoJsonSource[] endpointSources = new GeoJsonSource[2];
    private DirectionRouteEntity route;
    private List<RouteLayerGroup> layerGroups;
    /**
     * Holds a LineKind value; only ROUTE_RESULT makes getBounds return a box per step.
     */
    private int boundsMode;
    /**
     * One box per route step for route results, a single box for the two-point line.
     */
    private List<LatLngBounds> bounds;
    private StationOverlay stationLayer;
    private RouteMaskLayer maskLayer;
    private LineLayer[] endpointLayers;

    /**
     * layerCount only sets the lists' starting capacity.
     */
    private RouteLineManager(int layerCount, DirectionRouteEntity route) {
        this.endpointLayers = new LineLayer[2];
        this.route = route;
        this.lineSources = new ArrayList<>(layerCount);
        this.layerGroups = new ArrayList<>(layerCount);
        this.bounds = new ArrayList<>(layerCount);

        routeCount++;
    }

    /**
     * Straight line between two coordinates, with no route entity, endpoint connectors, stations
     * or mask; it passes a null step, so it takes the same colour as a walking step.
     */
    public static RouteLineManager createRouteLine(LatLng start, LatLng end) {
        RouteLineManager manager = new RouteLineManager(1, null);
        List<Point> points = new ArrayList<>(2);
        points.add(Point.fromLngLat(start.getLongitude(), start.getLatitude()));
        points.add(Point.fromLngLat(end.getLongitude(), end.getLatitude()));
        String lineSourceId = "line-source-" + routeCount;
        manager.lineSources.add(createSource(lineSourceId, points));
        manager.layerGroups.add(RouteLayerGroup.create(null, lineSourceId));
        // LatLngBounds.from takes north, east, south, west, so the larger values go first: start
        // (31.2, 121.5) and end (31.3, 121.4) give north 31.3, east 121.5, south 31.2, west 121.4.
        double maxLatitude = Math.max(start.getLatitude(), end.getLatitude());
        double minLatitude = Math.min(start.getLatitude(), end.getLatitude());
        double maxLongitude = Math.max(start.getLongitude(), end.getLongitude());
        double minLongitude = Math.min(start.getLongitude(), end.getLongitude());
        manager.bounds.add(LatLngBounds.from(maxLatitude, maxLongitude, minLatitude, minLongitude));
        // 2 is LineKind.ENDPOINT, so getBounds returns this single box for any index.
        manager.boundsMode = 2;
        return manager;
    }

    /**
     * The route needs at least one step, since the connectors read points of the first and last
     * step and the non-transit branch colours the line by step 0.
     */
    public static RouteLineManager createRouteLine(DirectionRouteEntity route, RouteCacheManager.DirectionRequest request, boolean merge) {
        int stepCount = route.getSteps().size();
        RouteLineManager manager;

        // Gathers the inner stations of every transit step for one StationOverlay.
        List stationLayerStations = new ArrayList<>();

        if (request.getRouteType() == RouteCacheManager.RouteType.Transit) {
            manager = new RouteLineManager(stepCount, route);
            for (int i = 0; i < stepCount; i++) {
                DirectionStep step = route.getSteps().get(i);
                manager.bounds.add(step.getBounds());
                // For example, the second manager's third step gets "line-source-2-2".
                String lineSourceId = "line-source-" + routeCount + "-" + i;
                manager.lineSources.add(createSource(lineSourceId, step.getPoints()));
                RouteLayerGroup layerGroup = RouteLayerGroup.create(step, lineSourceId);
                manager.layerGroups.add(layerGroup);

                DirectionTransitDetail transitDetail;
                // Steps without transit detail add no stations.
                if ((transitDetail = step.transitDetail) != null) {
                    List stations = transitDetail.getStations();
                    if (stations != null && stations.size() > 2) {
                        // Skips each step's first and last station: a list of 5 adds indices 1 to
                        // 3, and a list of 2 or fewer adds nothing.
                        for (int j = 1; j < stations.size() - 1; j++) {
                            stationLayerStations.add(stations.get(j));
                        }
                    }
                }
            }
        } else {
            manager = new RouteLineManager(1, route);
            // Bounds are still kept per step, and boundsMode is ROUTE_RESULT below, so
            // getBounds(index) selects a step here too.
            for (int i = 0; i < stepCount; i++) {
                DirectionStep step = route.getSteps().get(i);
                manager.bounds.add(step.getBounds());
            }

            List<Point> points;
            // merge joins every step's points end to end; otherwise the route's overview polyline
            // is drawn.
            if (merge) {
                points = new ArrayList<>();
                for (int i = 0; i < stepCount; i++) {
                    points.addAll(route.getSteps().get(i).getPoints());
                }
            } else {
                points = route.getOverviewPoints();
            }
            String lineSourceId = "line-source-" + routeCount + "-" + 0;
            manager.lineSources.add(createSource(lineSourceId, points));
            // The single line takes the colour of the first step's travel mode.
            RouteLayerGroup layerGroup = RouteLayerGroup.create(route.getSteps().get(0), lineSourceId);
            manager.layerGroups.add(layerGroup);
        }
        // 添加线段两个端点的连接线
        addEndpoint(request, manager, route.getSteps().get(0), true);
        addEndpoint(request, manager, route.getSteps().get(route.getSteps().size() - 1), false);

        if (!stationLayerStations.isEmpty()) {
            manager.stationLayer = StationOverlay.create(stationLayerStations, route.index);
        }
        manager.maskLayer = RouteMaskLayer.create(route, request);
        manager.boundsMode = RouteLineManager.LineKind.ROUTE_RESULT;
        return manager;
    }

    /**
     * Builds a grey dashed connector from the request's start POI to the first point of the given
     * step, or from its end POI to that step's last point, and stores it in slot 0 or 1.
     */
    private static void addEndpoint(RouteCacheManager.DirectionRequest request, RouteLineManager manager, DirectionStep endStep, boolean isStart) {
        final String sourceId, layerId;
        List<Point> points = new ArrayList<>(2);
        int step;
        if (isStart) {
            sourceId = "line-source-ends-start" + routeCount;
            layerId = "line-layer-ends-start" + routeCount;
            LatLng start = request.getStartPoi().getLatLng();
            points.add(Point.fromLngLat(start.getLongitude(), start.getLatitude()));
            points.add(endStep.getPoints().get(0));
        } else {
            sourceId = "line-source-ends-end" + routeCount;
            layerId = "line-layer-ends-end" + routeCount;
            LatLng end = request.getEndPoi().getLatLng();
            points.add(Point.fromLngLat(end.getLongitude(), end.getLatitude()));
            step = endStep.getPoints().size() - 1;
            points.add(endStep.getPoints().get(step));
        }
        LineLayer lineLayer = new LineLayer(layerId, sourceId);
        // Dash lengths count in line widths, so at width 4 this gives 4-unit dashes with 8-unit
        // gaps.
        lineLayer.setProperties(PropertyFactory.lineDasharray(new Float[]{1.0F, 2.0F}), PropertyFactory.lineCap("round"), PropertyFactory.lineJoin("round"),
                PropertyFactory.lineWidth(4.0F), PropertyFactory.lineColor(-3355444));
        if (isStart) {
            manager.endpointSources[0] = createSource(sourceId, points);
            manager.endpointLayers[0] = lineLayer;
        } else {
            manager.endpointSources[1] = createSource(sourceId, points);
            manager.endpointLayers[1] = lineLayer;
        }
    }

    private static GeoJsonSource createSource(String sourceId, List<Point> points) {
        FeatureCollection collection = FeatureCollection.fromFeatures(new Feature[] {Feature.fromGeometry(LineString.fromLngLats(points))});
        return new GeoJsonSource(sourceId, collection);
    }

    /**
     * Adds the step sources first, then any endpoint sources, once the style has loaded.
     */
    public final void addSource(MapboxMap map) {
        map.getStyle(new Style.OnStyleLoaded() {
            @Override
            public final void onStyleLoaded(Style style) {
                for (GeoJsonSource source : RouteLineManager.this.lineSources) {
                    style.addSource(source);
                }
                for (GeoJsonSource source : RouteLineManager.this.endpointSources) {
                    if (source != null) {
                        style.addSource(source);
                    }
                }
            }
        });
    }

    public final void addLineLayer(MapboxMap map) {
        this.addLineLayer(map, false);
    }

    /**
     * The mask, when asked for and built, is added first and becomes the anchor. The station
     * overlay, when present, replaces it as the anchor, so the route layers go directly under the
     * stations. With neither, the route layers go on top of the style.
     */
    public final void addLineLayer(MapboxMap map, final boolean withLineMask) {
        map.getStyle(new Style.OnStyleLoaded() {
            @Override
            public final void onStyleLoaded(Style style) {
                String _layerId = null;
                if (withLineMask && RouteLineManager.this.maskLayer != null) {
                    RouteLineManager.this.maskLayer.add(style);
                    _layerId = RouteLineManager.this.maskLayer.getLayerId();
                }
                if (RouteLineManager.this.stationLayer != null) {
                    RouteLineManager.this.stationLayer.add(style);
                    _layerId = RouteLineManager.this.stationLayer.getLayerId();
                }
                if (_layerId != null && !TextUtils.isEmpty(_layerId)) {
                    RouteLineManager.this.addLayersBelow(style, _layerId);
                } else {
                    RouteLineManager.this.addLayers(style);
                }
            }
        });
    }

    private void addLayers(Style style) {
        for (RouteLayerGroup layerGroup : this.layerGroups) {
            layerGroup.addLayers(style);
        }
        // Endpoint connectors are appended after all groups, so they draw above the route lines.
        for (LineLayer lineLayer : this.endpointLayers) {
            if (lineLayer != null) {
                style.addLayer(lineLayer);
            }
        }
    }

    private void addLayersBelow(Style style, String layerId) {
        for (RouteLayerGroup layerGroup : this.layerGroups) {
            layerGroup.addLayersBelow(style, layerId);
        }
        // Each connector goes directly under the anchor, above the groups already placed there.
        for (LineLayer lineLayer : this.endpointLayers) {
            if (lineLayer != null) {
                style.addLayerBelow(lineLayer, layerId);
            }
        }
    }

    /**
     * Layer removal is requested before source removal, since Mapbox does not remove a source that
     * a layer still uses.
     */
    public final void clear(MapboxMap map) {
        this.removeLineLayer(map);
        this.removeSources(map);
    }

    private void removeSources(MapboxMap map) {
        map.getStyle(new SourceRemover(this));
    }

    /**
     * Leaves the route and endpoint sources in the style, so addLineLayer can draw them again
     * without addSource. Mask removal also drops the mask's own source.
     */
    public final void removeLineLayer(MapboxMap map) {
        map.getStyle(new Style.OnStyleLoaded() {
            @Override
            public final void onStyleLoaded(Style style) {
                for (RouteLayerGroup layerGroup : RouteLineManager.this.layerGroups) {
                    layerGroup.removeLayers(style);
                }
                for (LineLayer lineLayer : RouteLineManager.this.endpointLayers) {
                    if (lineLayer != null) {
                        style.removeLayer(lineLayer);
                    }
                }
                if (RouteLineManager.this.stationLayer != null) {
                    RouteLineManager.this.stationLayer.remove(style);
                }
                if (RouteLineManager.this.maskLayer != null) {
                    RouteLineManager.this.maskLayer.remove(style);
                }
            }
        });
    }

    /**
     * Brings one step's layer group to the top of the route lines by removing it and adding it
     * again, under the station overlay if there is one, so the selected segment draws over its
     * neighbours. An index out of range does nothing.
     */
    public final void selectStep(MapboxMap map, final int index) {
        map.getStyle(new Style.OnStyleLoaded() {
            @Override
            public final void onStyleLoaded(Style style) {
                String stationLayerId;
                if (RouteLineManager.this.stationLayer == null) {
                    stationLayerId = null;
                } else {
                    stationLayerId = RouteLineManager.this.stationLayer.getLayerId();
                }
                RouteLayerGroup oldGroup;
                if (index < 0 || index >= RouteLineManager.this.layerGroups.size()) {
                    return;
                }
                oldGroup = RouteLineManager.this.layerGroups.get(index);
                oldGroup.removeLayers(style);
                if (stationLayerId != null && !TextUtils.isEmpty(stationLayerId)) {
                    oldGroup.addLayersBelow(style, stationLayerId);
                } else {
                    oldGroup.addLayers(style);
                }
            }
        });
    }

    /**
     * For ROUTE_RESULT the index picks a step's box and must be in range; otherwise the index is
     * ignored.
     */
    public final LatLngBounds getBounds(int index) {
        return this.boundsMode == RouteLineManager.LineKind.ROUTE_RESULT ? this.bounds.get(index) : this.bounds.get(0);
    }

    public final DirectionRouteEntity getRoute() {
        return this.route;
    }

    public final StationOverlay getStationLayer() {
        return this.stationLayer;
    }

    /**
     * Int codes stored in boundsMode; values() hands out a copy, so callers cannot change the
     * shared array.
     */
    static final class LineKind {
        public static final int ROUTE_RESULT = 1;
        public static final int ENDPOINT = 2;
        private static final int[] VALUES = new int[]{ROUTE_RESULT, ENDPOINT};

        private LineKind(String unused, int ignored) {
        }

        public static int[] values() {
            return VALUES.clone();
        }
    }
}
