/*
 * Builds the three Mapbox line layers that draw one route segment from one GeoJSON source: a
 * coloured main line, a thin outline traced along it, and an arrow pattern shown only from a zoom
 * threshold upward. create picks the colour from the step's travel mode and styles each layer. The
 * add and remove methods then apply the three layers to a Style together. Layer ids take a static
 * counter that each construction raises, so each group gets its own suffix.
 */
package com.garmetro.map.mapbox.overlay;

import com.garmetro.map.entity.directions.DirectionStep;
import com.garmetro.map.utils.ColorUtil;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;

public final class RouteLayerGroup {
    private static final int LAYER_VERSION = 1;

    public static final String SPRITE_NAME = "line_sprite_name";
    public static final int ARROW_MIN_ZOOM = 8;
    /**
     * Read in create before the constructor raises it, so the first group's layers end in 0, the
     * next group's in 1, and so on.
     */
    private static int layerCount = 0;

    private LineLayer lineLayer;
    private LineLayer arrowLayer;
    private LineLayer outlineLayer;

    private RouteLayerGroup(LineLayer routeLayer, LineLayer outlineLayer, LineLayer arrowLayer) {
        this.lineLayer = routeLayer;
        this.outlineLayer = outlineLayer;
        this.arrowLayer = arrowLayer;
        ++layerCount;
    }

    static RouteLayerGroup create(DirectionStep step, String lineSourceId) {
        int lineColor;
        // A null step, as the two-point line in RouteLineManager passes, takes the same colour as
        // walking; any mode other than walking or driving reads the transit line's own colour.
        if (step == null || step.getTravelMode().equals("WALKING")) {
            lineColor = -9978186;
        } else if (step.getTravelMode().equals("DRIVING")) {
            lineColor = -40704;
        } else {
            lineColor = step.transitDetail.getLine().getColor();
        }

        LineLayer routeLineLayer = new LineLayer("line-layer-" + layerCount, lineSourceId);
        LineLayer outlineLayer = new LineLayer("outline-layer-" + layerCount, lineSourceId);
        LineLayer arrowLineLayer = new LineLayer("line-layer-arrow-" + layerCount, lineSourceId);
        RouteLayerGroup routeLayerGroup = new RouteLayerGroup(routeLineLayer, outlineLayer, arrowLineLayer);

        routeLineLayer.setProperties(PropertyFactory.lineCap("round"), PropertyFactory.lineJoin("round"), PropertyFactory.lineWidth(8.0F), PropertyFactory.lineColor(lineColor));
        int outlineColor = ColorUtil.adjustBrightness(lineColor, 0.8F); //80%的颜色亮度。
        // The 6-wide gap splits this 1-wide outline into two thin lines about 3.5 units either
        // side of the centre, inside the 8-wide main line; it is added after the main line, so it
        // draws over it.
        outlineLayer.setProperties(PropertyFactory.lineWidth(1.0F), PropertyFactory.lineGapWidth(6.0F), PropertyFactory.lineCap("round"), PropertyFactory.lineJoin("round"), PropertyFactory.lineColor(outlineColor));
        arrowLineLayer.setProperties(PropertyFactory.lineWidth(8.0F), PropertyFactory.linePattern(RouteLayerGroup.SPRITE_NAME));
        // Below zoom 8 only the main line and outline are drawn.
        arrowLineLayer.setMinZoom((float) RouteLayerGroup.ARROW_MIN_ZOOM);
        return routeLayerGroup;
    }

    /**
     * Each layer goes directly under layerId, so each later one lands above the earlier ones: main
     * line at the bottom, then arrows, then outline, the same stacking that addLayers gives.
     */
    final void addLayersBelow(Style style, String layerId) {
        style.addLayerBelow(this.lineLayer, layerId);
        style.addLayerBelow(this.arrowLayer, layerId);
        style.addLayerBelow(this.outlineLayer, layerId);
    }

    final void addLayers(Style style) {
        style.addLayer(this.lineLayer);
        style.addLayer(this.arrowLayer);
        style.addLayer(this.outlineLayer);
    }

    final void removeLayers(Style style) {
        style.removeLayer(this.lineLayer);
        style.removeLayer(this.arrowLayer);
        style.removeLayer(this.outlineLayer);
    }
}
