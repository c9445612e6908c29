/*
 * Builds a clustered GeoJSON source of favorite places and two symbol layers over it. One layer
 * draws single favorites with a short title; the other draws cluster icons labelled with their
 * point count. The constructor registers the icons and adds only the source and layers the style
 * lacks. updateFavoriteSource then replaces the source data with the favorites held by
 * FavoriteManager.
 */
package com.garmetro.map.mapbox;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.garmetro.map.R;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.manager.FavoriteManager;
import com.garmetro.map.mapbox.station.CkPoiFeature;
import com.garmetro.map.mapbox.station.MapFeature;
import com.google.gson.JsonObject;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonOptions;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

final class FavoriteLayer {

    /**
     * Created in the constructor; updateFavoriteSource pushes each new feature collection into
     * this object.
     */
    private GeoJsonSource source;

    private static final String favoriteIconImage = "__favorite_icon__";
    private static final String clusteredFavoriteIconImage = "__clustered_favorite_icon__";
    /**
     * Package-visible so MapboxUtils.queryFeatureByLatLng can hit-test cluster icons before any
     * other feature.
     */
    static final String clusteredLayerId = "clustered_favorite_layer";

    FavoriteLayer(Style style) {
        Context context = CKMapApplication.getContext();

        GeoJsonOptions geoJsonOptions = new GeoJsonOptions();
        geoJsonOptions.withCluster(true);
        geoJsonOptions.withClusterRadius(18);
        // Above zoom 17 no clustering happens, so from zoom 18 on every favorite is drawn on its
        // own.
        geoJsonOptions.withClusterMaxZoom(17);

        source = new GeoJsonSource("favorites", geoJsonOptions);

        SymbolLayer symbolLayer = new SymbolLayer("favorite_layer", source.getId());
        // Both layers use the same minimum zoom 8, so below it neither single favorites nor
        // clusters show.
        symbolLayer.setMinZoom(8);
        // Features carrying point_count are clusters, so this layer draws only raw favorites. The
        // cluster layer filters on cluster == true, which keeps the two layers from drawing the
        // same feature.
        symbolLayer.setFilter(Expression.not(Expression.has("point_count")));
        symbolLayer.withProperties(
                PropertyFactory.iconImage(favoriteIconImage),
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.textField("{name_text}"),
                PropertyFactory.textColor(Color.DKGRAY),
                PropertyFactory.textAnchor("bottom"),
                PropertyFactory.textOptional(true),
                PropertyFactory.textOffset(new Float[]{0f, -1f}),
                PropertyFactory.textSize(11f),
                PropertyFactory.textMaxWidth(7f),
                PropertyFactory.textFont(new String[]{"Open Sans Semibold", "KlokanTech Noto Sans Regular",
                        "KlokanTech Noto Sans CJK Regular"}),
                PropertyFactory.textHaloColor(Color.WHITE),
                PropertyFactory.textHaloWidth(1f)
        );

        SymbolLayer clusterSymbolLayer = new SymbolLayer(clusteredLayerId, source.getId());
        clusterSymbolLayer.setMinZoom(8);
        clusterSymbolLayer.setFilter(Expression.eq(Expression.get("cluster"), true));
        clusterSymbolLayer.withProperties(
                PropertyFactory.iconImage(clusteredFavoriteIconImage),
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.textField(Expression.toString(Expression.get("point_count"))),
                PropertyFactory.textColor(Color.WHITE),
                PropertyFactory.textAnchor("center"),
                PropertyFactory.textSize(11f),
                PropertyFactory.textMaxWidth(2f),
                PropertyFactory.textLineHeight(1f),
                PropertyFactory.textFont(new String[]{"Open Sans Semibold", "KlokanTech Noto Sans Regular",
                        "KlokanTech Noto Sans CJK Regular"})
        );

        // Removing then re-adding means a reused style always ends up with the current bitmaps
        // under these ids.
        style.removeImage(favoriteIconImage);
        style.removeImage(clusteredFavoriteIconImage);
        style.addImage(favoriteIconImage, BitmapFactory.decodeResource(context.getResources(), R.drawable.marker_favorite));
        style.addImage(clusteredFavoriteIconImage, BitmapFactory.decodeResource(context.getResources(), R.drawable.marker_clustered_favorite));

        // Each add is skipped when the id already exists, so building this class again for the
        // same style adds no second source or layer with that id.
        if (style.getSource(source.getId()) == null) {
            style.addSource(source);
        }
        if (style.getLayer(symbolLayer.getId()) == null) {
            // The single layer is added first, so the cluster layer draws above it.
            style.addLayer(symbolLayer);
        }
        if (style.getLayer(clusterSymbolLayer.getId()) == null) {
            style.addLayer(clusterSymbolLayer);
        }
    }

    /**
     * Rebuilds the whole collection on each call. Favorites for which createCKPoiFeatureProperties
     * returns null are left out. An empty favorites collection yields an empty FeatureCollection,
     * which clears the markers from the map.
     */
    final void updateFavoriteSource() {
        Collection<FeatureEntity> pois = FavoriteManager.getInstance().getAllFavoritePoi();
        List<Feature> features = new ArrayList<>(pois.size());
        for (FeatureEntity poi : pois) {
            CkPoiFeature ckPoiFeature = MapFeature.createCKPoiFeatureProperties(poi);
            if (ckPoiFeature != null) {
                JsonObject propertiesJson = MapFeature.toJsonProperties(ckPoiFeature);

                String displayTitle;
                // Only custom locations and Google-sourced places get a visible title; every other
                // favorite gets an empty name_text and so shows just its icon.
                if (poi.isCustomLocation() || poi.isSourceGoogle()) {
                    displayTitle = poi.properties.title;
                    // A 25-character title becomes its first 19 characters plus "…", 20 in all; a
                    // title of exactly 20 characters is kept whole.
                    if (displayTitle.length() > 20) {
                        displayTitle = displayTitle.substring(0, 19) + "…";
                    }
                } else {
                    displayTitle = "";
                }
                propertiesJson.addProperty("name_text", displayTitle);

                LatLng latLng = poi.getLatLng();
                // GeoJSON points take longitude first, the reverse of LatLng order.
                Feature feature = Feature.fromGeometry(
                        Point.fromLngLat(latLng.getLongitude(), latLng.getLatitude()),
                        propertiesJson
                );

                features.add(feature);
            }
        }
        FeatureCollection featureCollection = FeatureCollection.fromFeatures(features);
        source.setGeoJson(featureCollection);
    }
}
