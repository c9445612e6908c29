/*
 * Turns a list of stations into a symbol layer that draws a station icon with the station's name
 * above it, from zoom 9 on. create builds the source and layer with ids based on index, so
 * overlays with different indexes can share one style. add and remove act on an already loaded
 * Style and check for existing ids first, so repeated calls don't add or remove twice. The icon
 * only draws if the style holds an image under ICON_IMAGE_ID.
 */
package com.garmetro.map.mapbox.overlay;

import com.garmetro.map.R;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.entity.directions.DirectionStationEntity;
import com.garmetro.map.mapbox.station.StationFeature;
import com.google.gson.JsonObject;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.util.ArrayList;
import java.util.List;

public final class StationOverlay {
    public static final String ICON_IMAGE_ID = "station_icon";
    private GeoJsonSource source;
    private SymbolLayer layer;

    private StationOverlay(GeoJsonSource source, SymbolLayer layer) {
        this.source = source;
        this.layer = layer;
    }

    static StationOverlay create(List<DirectionStationEntity> stations, int index) {
        GeoJsonSource source = new GeoJsonSource("stations_source_" + index);
        SymbolLayer layer = new SymbolLayer("stations_layer_" + index, source.getId());
        layer.setMinZoom(9f);
        String[] textFonts = new String[]{"Open Sans Semibold", "KlokanTech Noto Sans Regular", "KlokanTech Noto Sans CJK Regular"};
        // Text size is 0 below zoom 11 and 12 from zoom 11 on. With the layer's minimum zoom of 9,
        // icons show from 9 but names only from 11.
        Expression textSize = Expression.step(Expression.zoom(), 0f, Expression.stop(11f, 12f));
        // textField reads each feature's name_text property. textOptional lets the icon stay when
        // its label collides, and the label sits one em above the anchor. Halo colour -1 is
        // 0xFFFFFFFF, opaque white.
        layer.withProperties(PropertyFactory.iconImage(ICON_IMAGE_ID), PropertyFactory.iconAllowOverlap(false), PropertyFactory.textAllowOverlap(false), PropertyFactory.textField("{name_text}"), PropertyFactory.textAnchor("bottom"),
                PropertyFactory.textOptional(true), PropertyFactory.textOffset(new Float[]{0f, -1f}), PropertyFactory.textSize(textSize), PropertyFactory.textColor(CKMapApplication.getContext().getResources().getColor(R.color.taupe)), PropertyFactory.textMaxWidth(7f),
                PropertyFactory.textHaloColor(-1), PropertyFactory.textHaloWidth(1f), PropertyFactory.textFont(textFonts));
        List<Feature> features = new ArrayList<>(stations.size());
        for (DirectionStationEntity station : stations) {
            JsonObject jsonObject = StationFeature.toJsonProperties(station);
            // Stations whose properties come back null are left out, so the feature count can be
            // lower than the station count.
            if (jsonObject != null) {
                jsonObject.addProperty("name_text", station.name);
                LatLng latLng = new LatLng(station.loc.lat, station.loc.lng);
                features.add(Feature.fromGeometry(Point.fromLngLat(latLng.getLongitude(), latLng.getLatitude()), jsonObject));
            }
        }
        source.setGeoJson(FeatureCollection.fromFeatures(features));
        return new StationOverlay(source, layer);
    }

    public final void add(Style style) {
        if (style.getSource(source.getId()) == null) {
            style.addSource(source);
        }
        if (style.getLayer(layer.getId()) == null) {
            style.addLayer(layer);
        }
    }

    public final void remove(Style style) {
        // The layer goes first because a source can't be removed while a layer still uses it.
        if (style.getLayer(layer.getId()) != null) {
            style.removeLayer(layer);
        }
        if (style.getSource(source.getId()) != null) {
            style.removeSource(source.getId());
        }
    }

    public final String getLayerId() {
        return layer.getId();
    }
}
