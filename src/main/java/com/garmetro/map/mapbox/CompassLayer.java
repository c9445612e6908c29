/*
 * Adds a compass icon image to a map style and a symbol layer that draws it on the location
 * source. The layer sits below the location shadow layer. If the style already holds the layer,
 * that layer is reused, and in both cases it starts hidden until setVisibility(true) is called.
 */
package com.garmetro.map.mapbox;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.garmetro.map.R;
import com.garmetro.map.activity.CKMapApplication;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;

public final class CompassLayer {
    private final String shadowLayerName = "mapbox-location-shadow-layer";

    private final String iconImageId = "_ck_compass_";
    private final String layerId = "_ck_compass_layer_";
    private final String locationSourceName = "mapbox-location-source";

    private SymbolLayer compassLayer;

    public CompassLayer(Style style) {
        Bitmap bitmap = BitmapFactory.decodeResource(CKMapApplication.getContext().getResources(),
                R.drawable.view_compass_bg);
        // The bitmap is registered on every construction, even when the branch below reuses an
        // existing layer.
        style.addImage(iconImageId, bitmap);

        if (style.getLayer(layerId) == null) {
            compassLayer = new SymbolLayer(layerId, locationSourceName);
            // Map rotation alignment without keep-upright lets the icon turn with the map plane
            // instead of staying screen-upright.
            compassLayer.setProperties(
                    PropertyFactory.iconAllowOverlap(true),
                    PropertyFactory.iconImage(iconImageId),
                    PropertyFactory.iconKeepUpright(false),
                    PropertyFactory.iconRotationAlignment("map")
            );
            // Adding below the shadow layer means the shadow and later location layers draw over
            // the compass.
            style.addLayerBelow(compassLayer, shadowLayerName);
        } else {
            compassLayer = (SymbolLayer) style.getLayer(layerId);
        }

        // Hides both a newly created layer and a reused one.
        setVisibility(false);
    }

    public final void setVisibility(boolean visibility) {
        compassLayer.setProperties(PropertyFactory.visibility(visibility ? "visible" : "none"));
    }
}
