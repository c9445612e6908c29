/*
 * Builds a half-transparent white line over a route's full path, with its own GeoJSON source, for
 * RouteLineManager to use as an optional mask and as the layer that the route lines are placed
 * under. Source and layer ids come from the route's index. add and remove first ask the style
 * whether each item is present, so repeated calls do not add an item twice or remove an item that
 * is not there.
 */
package com.garmetro.map.mapbox.overlay;

import com.garmetro.map.R;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.entity.directions.DirectionRouteEntity;
import com.garmetro.map.entity.directions.DirectionStep;
import com.garmetro.map.manager.RouteCacheManager;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.util.ArrayList;
import java.util.List;

public final class RouteMaskLayer {
    private static final float LINE_WIDTH = 8.0F;
    LineLayer layer;
    private GeoJsonSource source;

    private RouteMaskLayer(LineLayer lineLayer, GeoJsonSource source) {
        this.layer = lineLayer;
        this.source = source;
    }

    static RouteMaskLayer create(DirectionRouteEntity route, RouteCacheManager.DirectionRequest request) {
        // Two routes with the same index share these ids, so add skips the second one's source and
        // layer while the first one's are still in the style.
        String sourceId = "mask_line_source_" + route.index;
        LineLayer layer = new LineLayer("mask_line_layer_" + route.index, sourceId);
        // Width 8 matches the main route line, so at 50% opacity the mask lightens the full width
        // of a route line drawn under it.
        layer.setProperties(PropertyFactory.lineCap("round"), PropertyFactory.lineJoin("round"), PropertyFactory.lineWidth(8.0F), PropertyFactory.lineOpacity(0.5F),
                PropertyFactory.lineColor(CKMapApplication.getContext().getResources().getColor(R.color.white)));
        List<Point> points = new ArrayList<>();
        // Transit routes join every step's points in order; other routes use the overview
        // polyline.
        if (request.getRouteType() == RouteCacheManager.RouteType.Transit) {
            for (DirectionStep step : route.getSteps()) {
                points.addAll(step.getPoints());
            }
        } else {
            points.addAll(route.getOverviewPoints());
        }
        FeatureCollection collection = FeatureCollection.fromFeatures(new Feature[]{Feature.fromGeometry(LineString.fromLngLats(points))});
        GeoJsonSource source = new GeoJsonSource(sourceId, collection);
        return new RouteMaskLayer(layer, source);
    }

    final String getLayerId() {
        return this.layer.getId();
    }

    public final void add(Style style) {
        if (style.getSource(this.source.getId()) == null) {
            style.addSource(this.source);
        }

        if (style.getLayer(this.layer.getId()) == null) {
            style.addLayer(this.layer);
        }
    }

    public final void remove(Style style) {
        // The layer is removed before the source, since Mapbox does not remove a source that a
        // layer still uses.
        if (style.getLayer(this.layer.getId()) != null) {
            style.removeLayer(this.layer);
        }
        if (style.getSource(this.source.getId()) != null) {
            style.removeSource(this.source.getId());
        }
    }
}
