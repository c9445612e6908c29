/*
 * Builds a GeoJSON source and a circle layer that draw a route's start, end and intermediate step
 * points, then adds them to or removes them from a map's style. Each feature carries its own
 * circle_color string, which the layer reads per feature. Ids come from a static counter that the
 * constructor increments, so each overlay gets a fresh suffix. add and remove both wait for the
 * style through getStyle.
 */
package com.garmetro.map.mapbox.overlay;

import androidx.core.content.ContextCompat;

import com.garmetro.map.R;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.entity.directions.DirectionRouteEntity;
import com.garmetro.map.entity.directions.DirectionStep;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.MultiPoint;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.CircleLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.utils.ColorUtils;

import java.util.ArrayList;
import java.util.List;

public final class RoutePointOverlay {
    /**
     * Shared by all instances and never reset. Ids are built from its value before the constructor
     * increments it, so the first overlay gets point-source-0 and circle-layer-0, and the counter
     * is then 1.
     */
    private static int pointCount = 0;
    GeoJsonSource source;
    CircleLayer layer;

    private RoutePointOverlay(GeoJsonSource source, CircleLayer layer) {
        this.source = source;
        this.layer = layer;
        pointCount++;
    }

    public static RoutePointOverlay createRoutePoint(DirectionRouteEntity routeEntity) {
        return RoutePointOverlay.createRoutePoint(routeEntity, false);
    }

    public static RoutePointOverlay createRoutePoint(DirectionRouteEntity routeEntity, boolean showEndPoint) {
        List<DirectionStep> steps = routeEntity.getSteps();
        // steps must not be empty. The start comes from the first step's start and the end from
        // the last step's end.
        return RoutePointOverlay.createRoutePoint(steps.get(0).startLocation, steps.get(steps.size() - 1).endLocation, steps, showEndPoint);
    }

    public static RoutePointOverlay createRoutePoint(LatLng startPoint, LatLng endPoint, List<DirectionStep> steps, boolean showEndPoint) {
        Feature startFeature = Feature.fromGeometry(Point.fromLngLat(startPoint.getLongitude(), startPoint.getLatitude()));
        startFeature.addStringProperty("circle_color", ColorUtils.colorToRgbaString(CKMapApplication.getContext().getResources().getColor(R.color.activity_route_step_start)));
        Feature endFeature = Feature.fromGeometry(Point.fromLngLat(endPoint.getLongitude(), endPoint.getLatitude()));
        endFeature.addStringProperty("circle_color", ColorUtils.colorToRgbaString(CKMapApplication.getContext().getResources().getColor(R.color.activity_route_step_end)));
        FeatureCollection collection;
        // With showEndPoint, only the start and end are drawn and the step points are left out.
        if (showEndPoint) {
            collection = FeatureCollection.fromFeatures(new Feature[]{startFeature, endFeature});
        } else {
            Feature stepsFeature = null;
            if (steps != null && !steps.isEmpty()) {
                ArrayList<Point> pointList = new ArrayList<>();
                // Stops before the last step, whose end is the route end already drawn. For
                // example, 3 steps give 2 white points, and 1 step gives a MultiPoint with no
                // coordinates.
                int stepBound = steps.size() - 1;
                for (int i = 0; i < stepBound; i++) {
                    DirectionStep step = steps.get(i);
                    pointList.add(Point.fromLngLat(step.endLocation.getLongitude(), step.endLocation.getLatitude()));
                }
                stepsFeature = Feature.fromGeometry(MultiPoint.fromLngLats(pointList));
                stepsFeature.addStringProperty("circle_color", ColorUtils.colorToRgbaString(CKMapApplication.getContext().getResources().getColor(R.color.white)));
            }

            if (stepsFeature != null) {
                collection = FeatureCollection.fromFeatures(new Feature[]{startFeature, endFeature, stepsFeature});
            } else {
                collection = FeatureCollection.fromFeatures(new Feature[]{startFeature, endFeature});
            }
        }

        // The source and the layer share one counter value, and the layer names the source by this
        // id.
        String sourceId = "point-source-" + pointCount;
        GeoJsonSource source = new GeoJsonSource(sourceId, collection);
        CircleLayer layer = new CircleLayer("circle-layer-" + pointCount, sourceId);
        int strokeColorInt = ContextCompat.getColor(CKMapApplication.getContext(), R.color.color_view_poi_detail_divider);
        // Fill comes from each feature's circle_color; the radius is 4 and the stroke is 1 wide in
        // a fixed colour.
        layer.withProperties(PropertyFactory.circleColor(Expression.get("circle_color")), PropertyFactory.circleRadius(4F), PropertyFactory.circleStrokeColor(strokeColorInt), PropertyFactory.circleStrokeWidth(1F));
        return new RoutePointOverlay(source, layer);
    }

    public final void add(MapboxMap mapboxMap) {
        mapboxMap.getStyle(new Style.OnStyleLoaded() {
            @Override
            public final void onStyleLoaded(Style style) {
                style.addSource(source);
                style.addLayer(layer);
            }
        });
    }

    public final void remove(MapboxMap mapboxMap) {
        mapboxMap.getStyle(new Style.OnStyleLoaded() {
            @Override
            public final void onStyleLoaded(Style style) {
                // Removes the layer before its source, and only what the style holds, so a remove
                // before add or a second remove finds nothing to delete.
                if (style.getLayer(layer.getId()) != null) {
                    style.removeLayer(layer);
                }
                if (style.getSource(source.getId()) != null) {
                    style.removeSource(source);
                }
            }
        });
    }
}
