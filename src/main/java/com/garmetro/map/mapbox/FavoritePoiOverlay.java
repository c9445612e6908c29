package com.garmetro.map.mapbox;

import android.content.Context;

import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;

/**
 * The favourites on a Mapbox 5 map (CKSupportMapFragment): the current FavoriteLayer, put on the
 * map's style once it has loaded and again on each new style.
 */
final class FavoritePoiOverlay {
    private FavoriteLayer favoriteLayer;
    private Style layerStyle;

    FavoritePoiOverlay(MapboxMap mapboxMap, Context context) {
    }

    /**
     * Shows the favourites as FavoriteManager holds them now.
     */
    void refreshOverlay(MapboxMap mapboxMap) {
        mapboxMap.getStyle(new Style.OnStyleLoaded() {
            @Override
            public void onStyleLoaded(Style style) {
                if (favoriteLayer == null || layerStyle != style) {
                    favoriteLayer = new FavoriteLayer(style);
                    layerStyle = style;
                }
                favoriteLayer.updateFavoriteSource();
            }
        });
    }
}
