/*
 * Common base for the point-of-interest marker adapters; it passes the context up to
 * CKBaseMarkerViewAdapter and holds a static helper that turns a TextAwesome into a favorite star.
 */
package com.garmetro.map.mapbox.marker.poi;

import android.content.Context;
import androidx.annotation.NonNull;

import com.garmetro.map.R;
import com.garmetro.map.mapbox.marker.CKBaseMarkerViewAdapter;
import com.garmetro.map.mapbox.marker.CKMarker;
import com.garmetro.map.view.TextAwesome;

public abstract class BasePoiMarkerViewAdapter<U extends CKMarker> extends CKBaseMarkerViewAdapter<U> {
    public BasePoiMarkerViewAdapter(@NonNull Context context) {
        super(context);
    }

    /**
     * Sets the star glyph and the favorite color and removes the background so only the icon is
     * drawn.
     */
    private static void styleFavoriteButton(TextAwesome button) {
        button.setText(R.string.fa_star);
        button.setTextColor(button.getResources().getColor(R.color.color_view_poi_detail_button_icon_favorite));
        button.setBackground(null);

    }
}
